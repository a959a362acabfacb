package pelvino;

import java.util.List;

/**
 * Contains exit info.
 *
 */
public class BTTrdExit {

    //Set on entry
    public double _fPrcS;             //Stop price (0.0 for none)
    public double _fPrcT;             //Target price (0.0 for none, <0 reverses on open)
    public double _fPrcR;             //Price to reverse (0.0 for none)
    public double _fPrcX;             //Exit price
    public double _fPrcMaxTrail;      //Best trailing stop so far
    public double _fPrcSOff;          //Stop offset of entry
    public double _fPrcTOff;          //Target offset of entry

    private UtilDateTime _dateX;              //Date exited trade
    private double    _fTrailOff;        //Trail at least this much below high since entry
    public double    _fPrcStopAwayAmount; //Stop away amount (shown in summary if >0)

    //Set on entry & changed by partial exit
    private int       _nSizeE;          //Keep track of our shares (since the setup size gets updated on partial trades)
    private int       _nSizeX;          //Size exited

    public int        _exitMaxAge;      //When position age >= this, exit at the bar's open

    //So internal exits can be set by id
    public int        _nExitID;         //Exit id (1=main exit)

    public int        _nBarNbrX;        //Bar nbr exited (actually the exit bar)
    public BTTrdSetup _setup;            //Setup for the exit

    private int _lmtTargetID;
    private int _lmtStopID;
    private String _ltmOCAGrp = "";

    //Constructor
    public BTTrdExit(BTTrdSetup setup) {
        _setup = setup;
    }

    /**
     * Checks the bar for stop, target, reverse and max age exits, then updates the trailing stop.
     *
     * Returns:
     * -1=No Action(no pos)
     * -2=No Action(no entry size)
     * 0=Otherwise
     *
     * @param bar
     * @return
     */
    public int checkExit(BMBar bar) {
        // Once the exited size reaches the entry size nothing is open, and the method returns
        // before touching the setup.
        if (_nSizeE <= 0) return -2;
        if (_nSizeX >= _nSizeE) return -1;

        int ret = 0;
        double fPrcL  = bar._bar._barLow;
        double fPrcH  = bar._bar._barHigh;
        double fPrcO  = bar._bar._barOpen;
        double fMinDiffT = 0;
        double fMinDiffS = 0;
        double fDelta = 0;

        if (_setup != null) {
            // Stops and targets fire within half a tick of the level. With a 0.25 tick, a long
            // stop at 100.0 fires once the low is 100.125 or below.
            fMinDiffT = fMinDiffS = _setup.getTickSize() / 2.0; //Half a tick tolerance
        }
        boolean bExitShouldCross = _setup.getMgr().getExitShouldCross();
        if (bExitShouldCross) {
            // With crossing required the target tolerance turns into minus half a tick, so price
            // must trade through the target. With a 0.25 tick, a long target of 101 needs a high
            // of at least 101.125, not 100.875.
            fMinDiffT -= _setup.getTickSize();
        }
        int nPosAge = _setup.getPosAgeBar();
        boolean bAllowExit = true;

        // Only stops and targets are held back on the entry bar; the reverse and max age exits
        // below still run.
        if (!_setup.getMgr().getAllowExitInEntryBar()) {    //If not allowed in entry bar
            if (nPosAge == 0) bAllowExit = false;
        }

        //If long
        if (_setup.getDir() > 0) {
            fDelta = _fPrcS - fPrcL;
            if (bAllowExit && (_fPrcS > 0) && (fDelta >= -fMinDiffS)) {        //Has Stop?
                // If the bar opened beyond the stop, price never traded at the stop, so the fill
                // is taken at the open instead.
                if (_fPrcS > fPrcO) _fPrcS = fPrcO;    //Cap at open
                if (_setup.getMgr().getDiag()) {
                    String txtData = String.format("Stopped out @ %.5f (Low=%g fMinDiffS=%g MinMove=%g Delta=%g", _fPrcS, fPrcL, fMinDiffS, _setup.getTickSize(), fDelta);
                    doExit(_fPrcS, txtData);
                } else {
                    doExit(_fPrcS, null);
                }
                ret = 1;
            }
            // The stop is checked first, so when both levels lie inside one bar only the stop
            // exit is done.
            if (bAllowExit && (ret == 0) && (_fPrcT > 0) && (_fPrcT - fPrcH) <= fMinDiffT) {  //Has target?
                if (_setup.getMgr().getDiag()) {
                    String txtData = String.format("Reached Long Target @ %.5f  (ShouldCross=%b)", _fPrcT, bExitShouldCross);
                    doExit(_fPrcT, txtData);
                } else {
                    doExit(_fPrcT, null);
                }
                ret = 2;
            }
            // A negative target is a marker to reverse at this bar's open. It runs even on the
            // entry bar when exits there are disallowed.
            if (_fPrcT < 0) {
                doExit(fPrcO, null);      //Reverse on open
                ret = 3;
            }
        }

        //Else short
        else {
            if (bAllowExit && (_fPrcS > 0) && (_fPrcS - fPrcH) <= fMinDiffS) {  //Has stop?
                // A gap above a short stop fills at the open, since the stop level was never
                // traded.
                if (_fPrcS < fPrcO) _fPrcS = fPrcO;    //Cap at open
                if (_setup.getMgr().getDiag()) {
                    String txtData = String.format("Stopped out @ %.5f (ShouldCross=%b)", _fPrcS, bExitShouldCross);
                    doExit(_fPrcS, txtData);
                } else {
                    doExit(_fPrcS, null);
                }
                ret = 1;
            }
            if (bAllowExit && (ret == 0) && (_fPrcT > 0) && (_fPrcT - fPrcL) >= -fMinDiffT) {   //Has target?
                if (_setup.getMgr().getDiag()) {
                    String txtData = String.format("Reached Short Target @ %.5f (ShouldCross=%b)", _fPrcT, bExitShouldCross);
                    doExit(_fPrcT, txtData);
                } else {
                    doExit(_fPrcT, null);
                }
                ret = 2;
            }
            if (_fPrcT < 0) {
                doExit(fPrcO, null);      //Reverse on open
                ret = 3;
            }
        }

        //If MaxAge exit on age
        if ((_exitMaxAge > 0) && (nPosAge >= _exitMaxAge)) {
            doExit(fPrcO, null);
            ret = 4;
        }

        //Update trailing info if open exit
        updTrail(bar);

        return 0;        //Indicate we're not done yet
    }

    /**
     * update _fPrcMaxTrail and update _fPrcS if using TrlDist (not stop away)
     * @param bar0        -- The bar info
     * @return -1=No trailing, -2=Already exited, -3=Setup done
     *          0=No change
     *          1=Trail Updated
     *          2=Stop Changed
     */
    private int updTrail( BMBar bar0 ) {
        int ret = 0;

        if (_fTrailOff <= 0)                 return -1;    //No trailing
        // Trailing stops for good once any part of this exit has been taken.
        if (_nSizeX > 0)                     return -2;    //Already taken (partial) exit
        if (_setup.getStage().ordinal() >= BTTrdSetup.BTSetupStage.Done.ordinal()) return -3;

        double prcNew;
        //calc new possible stop
        double fPrcL  = bar0._bar._barLow;
        double fPrcH  = bar0._bar._barHigh;
        boolean bTrailUseClose = _setup.getMgr().getTrailUseClose();
        // Using the close puts the high and low at the same price, so both directions trail off
        // the close.
        if (bTrailUseClose) {
            fPrcH = bar0._bar._barClose;
            fPrcL = bar0._bar._barClose;
        }
        //update trailing stop
        if (_setup.getDir() > 0) {
            // With a high of 105 and an offset of 2 this gives 103. It replaces the best trail
            // only if higher, or if no trail exists yet (0 or below).
            prcNew = fPrcH - _fTrailOff;
            if ((prcNew > _fPrcMaxTrail) || (_fPrcMaxTrail <= 0)) {
                if (_setup.getMgr().getDiag()) {
                    String txtData;
                    if (bTrailUseClose) {
                        txtData = String.format("Updated Trailing Stop#%d to %.5f from %.5f (%.5f away C=%.5f))", _nExitID, prcNew, _fPrcMaxTrail, _fTrailOff, fPrcH);
                    } else {
                        txtData = String.format("Updated Trailing Stop#%d to %.5f from %.5f (%.5f Ticks away H=%.5f))", _nExitID, prcNew, _fPrcMaxTrail, _fTrailOff, fPrcH);
                    }
                    _setup.addMsg(txtData);
                }
                _fPrcMaxTrail = prcNew;
                ret = 1;
            }
            // The long stop only ratchets up. A long with no stop (0) takes the trail as its stop
            // on the first update.
            if (_fPrcMaxTrail > _fPrcS) {        //Trailing stop is better than current
                if (_setup.getMgr().getDiag()) {                    //We'd normally lock in a gain here
                    String txtData = String.format("Updated Stop to %.5f from %.5f (from trailing stop)", _fPrcMaxTrail, _fPrcS);
                    _setup.addMsg(txtData);
                }
                _fPrcS = _fPrcMaxTrail;
                ret = 2;
            }
        }
        else {
            // With a low of 95 and an offset of 2 this gives 97. A short keeps the lowest trail.
            prcNew = fPrcL + _fTrailOff;
            if ((prcNew < _fPrcMaxTrail) || (_fPrcMaxTrail <= 0)) {
                if (_setup.getMgr().getDiag()) {
                    String txtData;
                    if (bTrailUseClose) {
                        txtData = String.format("Updated Trailing Stop#%d to %.5f from %.5f (%.5f away C=%.5f))", _nExitID, prcNew, _fPrcMaxTrail, _fTrailOff, fPrcL);
                    } else {
                        txtData = String.format("Updated Trailing Stop#%d to %.5f from %.5f (%.5f away L=%.5f))", _nExitID, prcNew, _fPrcMaxTrail, _fTrailOff, fPrcL);
                    }
                    _setup.addMsg(txtData);
                }
                _fPrcMaxTrail = prcNew;
                ret = 1;
            }
            if ((_fPrcMaxTrail < _fPrcS) || (_fPrcS <= 0)) {        //Trailing stop is better than current
                if (_setup.getMgr().getDiag()) {                    //We'd normally lock in a gain here
                    String txtData = String.format("Updated Stop to %.5f from %.5f (from trailing stop)", _fPrcMaxTrail, _fPrcS);
                    _setup.addMsg(txtData);
                }
                _fPrcS = _fPrcMaxTrail;
                ret = 2;
            }
        }
        return ret;
    }


    /**
     * Do exit order:
     * - If full amt -> close trade
     * - partial trade
     *
     * @param fPrcX
     * @param strMsg
     * @return 0=Partial exit, 1=No exit size, otherwise the result of the setup exit
     */
    public int doExit(double fPrcX, String strMsg) {
        // The main exit closes whatever the setup has left; other exits close only their own entry
        // size.
        int nSizeX = _nSizeE;
        if (isMainExit()){
            nSizeX = _setup.getLeft();
        }

        // With nothing to close, no position is recorded and the setup and the size already filled are not touched.
        if (nSizeX <= 0) return 1;
        _nSizeX = nSizeX;

        _fPrcX = fPrcX;
        _nBarNbrX = _setup.getBarNbrCurr();
        _dateX = new UtilDateTime(_setup.getBarCurr()._bar._barDate);    //Date of the current bar

        //Record the exited position
        addPosToPerm();

        //if this is the last piece
        if (_setup.isAllFilled()) {
            if (_setup.getMgr().getDiag()) {
                _setup.addMsg( strMsg );
                strMsg = String.format("Final Exit @ %.5f (Exit#%d: Shares=%d, Filled=%d, Bar=%d, Setup#%d=%s)", _fPrcX, _nExitID, _nSizeX, _setup.getAllFilled(), _nBarNbrX, _setup._nSetupID, _setup.getExitMain().toString());
            }
            return _setup.exitSetup(strMsg);
        } else {
            _setup.addMsg( strMsg );
            if (_setup.getMgr().getDiag()) {
                strMsg = String.format("Partial Exit @ %.5f (Exit#%d: Shares=%d, Filled=%d, Bar=%d, Setup#%d=%s)", _fPrcX, _nExitID, _nSizeX, _setup.getAllFilled(), _nBarNbrX, _setup._nSetupID, _setup.getExitMain().toString());
                _setup.addMsg(strMsg);
            }
        }

        return 0;
    }

    /**
     * @return true if the main exit or false for internal exit
     */
    public boolean isMainExit() {
        if (_nExitID == 1) return true;
        return false;
    }

    /**
     * @param prc
     * @param bForce    If true set the stop no matter what
     * @param strMsg
     * @return 0=ok, -1=bad prc, -2=not closer to entry
     */
    private int setStop( double prc, boolean bForce, String strMsg )
    {
        // 0 means no stop, so zero or negative prices are rejected.
        if (prc <= 0) return -1;
        if (_setup.getDir() > 0) {
            // Unless forced, a long stop only moves up and a short stop only moves down.
            if ((prc <= _fPrcS) && !bForce) return -2;
            if (_setup.getMgr().getDiag()) {
                String txtData;
                if (strMsg != null && strMsg.length() > 0) {
                    txtData = String.format("Changed Stop#%d %.5f -> %.5f (%s)", _nExitID, _fPrcS, prc, strMsg);
                } else {
                    txtData = String.format("Changed Stop#%d %.5f -> %.5f", _nExitID, _fPrcS, prc);
                }
                _setup.addMsg( txtData);
            }
            _fPrcS = prc;
        } else {    //Short
            if ((prc >= _fPrcS) && !bForce) return -2;    //Can't go in wrong direction
            if (_setup.getMgr().getDiag()) {
                String txtData;
                if (strMsg != null && strMsg.length() > 0) {
                    txtData = String.format("Changed Stop#%d %.5f -> %.5f (%s)", _nExitID, _fPrcS, prc, strMsg);
                } else {
                    txtData = String.format("Changed Stop#%d %.5f -> %.5f", _nExitID, _fPrcS, prc);
                }
                _setup.addMsg( txtData);
            }
            _fPrcS = prc;
        }
        return 0;
    }

    /**
     * Return a one line summary
     */
    @Override
    public String toString() {
        String strMsg = "Exit#" + _nExitID + ": " +
                        "Tar=" + _fPrcT + "/" + _fPrcTOff +
                        " Stop=" + _fPrcS + "/" + _fPrcSOff +
                        " Fill=" + _nSizeX + " Vol=" + _nSizeE +
                        " Trail=" + _fPrcMaxTrail + "/" + _fTrailOff;
        if (_fPrcStopAwayAmount > 0) strMsg += " Away=" + _fPrcStopAwayAmount;      //Stop Away Exit Trailing
        if (_lmtTargetID > 0)   strMsg += " TargetID=" + _lmtTargetID;
        if (_lmtStopID > 0)     strMsg += " StopID=" + _lmtStopID;
        return strMsg;
    }
    /**
     * @return the created BTPos (for reference)
     */
    public BTPos addPosToPerm() {
        BTPos pos = new BTPos();
        pos._posDT0 = new UtilDateTime(_setup.getDateE());
        pos._posDT1 = new UtilDateTime(_dateX);
        pos._priceEntry = _setup.getPrcE();
        pos._priceExit = _fPrcX;
        pos._posAge = _setup.getPosAgeBar();
        pos._posBarExit = _nBarNbrX;
        pos._posBarEntry = _nBarNbrX - pos._posAge;
        pos._posVol = _nSizeX;
        // Short positions are stored with negative volume.
        if (_setup.getDir() < 0) pos._posVol = -pos._posVol;
        BMDataTrack track = _setup.getMgr().getTrackMain();
        pos._strSym = track.getSym();
        pos.calcPL( track.getMultiplier(), _setup.getMgr().getComm() );
        _setup.getMgr().getCurrPerm().addPos( pos );
        return pos;
    }

    /**
     * Given entry price sets the target and stop based on Offset from entry
     * @param fPrcE
     * @return
     */
    public int setEntry(double fPrcE) {
        double fNewPrcT;
        double fNewPrcS;
        // An offset of 0 leaves the current target as it is, including a negative reverse marker.
        // For a long entry at 100 with a target offset of 5 and a stop offset of 3, this gives 105
        // and 97; for a short, 95 and 103.
        if ((_fPrcTOff > 0.0)) {        //If we have target set it
            fNewPrcT = fPrcE;
            if (_setup.getDir() > 0) {
                fNewPrcT = fPrcE + _fPrcTOff;
            } else {
                fNewPrcT = fPrcE - _fPrcTOff;
            }
            _fPrcT = fNewPrcT;
        }
        if ((_fPrcSOff > 0.0)) {        //If we have stop set it
            fNewPrcS = fPrcE;
            if (_setup.getDir() > 0) {
                fNewPrcS = fPrcE - _fPrcSOff;
            } else {
                fNewPrcS = fPrcE + _fPrcSOff;
            }
            _fPrcS = fNewPrcS;
        }

        //Show info
        if (_setup.getMgr().getDiag()) {
            _setup.addMsg("Init " + toString());
        }
        return 0;
    }

    public int getSizeEntry() {
        return _nSizeE;
    }

    /**
     * set if >0
     */
    public void setSizeEntry(int nTradeSize) {
        // Sizes of zero or below are ignored and the previous size is kept.
        if (nTradeSize > 0) _nSizeE = nTradeSize;
    }

    public int getSizeExit() {
        return _nSizeX;
    }

    public void setTrailOffset(double trailDist) {
        _fTrailOff = trailDist;
    }

    public void setTargetID(int nOrdID) {
        _lmtTargetID = nOrdID;
    }

    public void setStopID(int nOrdID) {
        _lmtStopID = nOrdID;
    }

    public int getTargetID() {
        return _lmtTargetID;
    }

    public int getStopID() {
        return _lmtStopID;
    }

    public void setOCA(String strOCA) {
        _ltmOCAGrp = strOCA;
    }

    public String getOCA() {
        return _ltmOCAGrp;
    }

    public void setMaxAge(int maxAge) {
        // Non-positive ages are stored as 0, which disables the age exit.
        if (maxAge > 0) {
            _exitMaxAge = maxAge;
        } else {
            _exitMaxAge = 0;
        }
    }

    public String getCSV() {
        // The field order must match the indexes read in loadSetupExit.
        return   _nSizeE
                + "," + _nSizeX
                + "," + _exitMaxAge
                + "," + _fPrcT
                + "," + _fPrcS
                + "," + _fPrcR
                + "," + _fPrcX
                + "," + _lmtTargetID
                + "," + _lmtStopID;
    }

    public int loadSetupExit(List<String> arrCSV) {

        // With fewer than 9 fields, nothing is loaded and the current state is kept.
        if (arrCSV.size() < 9) {
            return -1;
        }

        _nSizeE = UtilMisc.getIntAlways(arrCSV.get(0));
        _nSizeX = UtilMisc.getIntAlways(arrCSV.get(1));
        _exitMaxAge = UtilMisc.getIntAlways(arrCSV.get(2));
        _fPrcT = UtilMisc.getDoubleAlways(arrCSV.get(3));
        _fPrcS = UtilMisc.getDoubleAlways(arrCSV.get(4));
        _fPrcR = UtilMisc.getDoubleAlways(arrCSV.get(5));
        _fPrcX = UtilMisc.getDoubleAlways(arrCSV.get(6));
        _lmtTargetID = UtilMisc.getIntAlways(arrCSV.get(7));
        _lmtStopID = UtilMisc.getIntAlways(arrCSV.get(8));

        return 0;
    }
}
