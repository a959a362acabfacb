package pelvino;

import java.util.ArrayList;
import java.util.List;

//  Back Test Run
public class MKC_BTRun
{
	/**
	 * Width used by UtilString.fixedInt for the pattern number in formats 1 and 3.
	 */
	public static final int	SEQ_LENGTH			= 7;
	private double			_percentTarget		= 0;
	private double			_percentStop		= 0;													//  activate stop loss when below this value
	/**
	 * There is one target/stop pair per run, so each addPos overwrites the prices set for the
	 * previous position.
	 */
	private double			_priceTarget		= 0;
	private double			_priceStop			= 0;
	private int				_runSeq				= 0;
	private String			_runSym				= "";													//  symbol being backtested
	private List<BTPos>		_arrPos				= new ArrayList<BTPos>();
	public double			_runTotalPercent	= 0;													//  Percent Gain on investment
	public double			_runWinPercent		= 0;													//  Percent wins
	public double			_runProfitFactor	= 0;													//  Gains/ABS(Losses)
	private int				_runWinCnt			= 0;
	private int				_runContinuousLossCnt = 0;												//  Maximum Continuous Loss Cnt
	private int				_runContinuousWinCnt = 0;												//  Maximum COntinuous Win Cnt
	private double			_runGainPercent		= 0;													//  Total Gain Percent on Investment
	private double			_runLossPercent		= 0;													//  Total LossPercent on Investment
	public int				_runRobustSeq		= 0;													//  Sequential Number within run optimization
	public double			_runRobustPayoffRatio = 0;													//  AvgGain / ABS(AvgLoss)
	public double			_runRobustExpectation = 0;													//  Net Expectation per trade of starting amount
	public double			_runRobustDropWin	= 0;													//  >0 - how much Win% is above continuous degradation reference
	public double			_runRobustDropPF	= 0;													//  >0 -how much ProfitFactor is above continuous degradation reference
	public int				_runRobustDropState	= 0;													//  0=Not Available, 1=Below ref,2=Ref,3=Above Ref

	public void startRun(String strSym, int patSeq, double percentTarget, double percentStop)
	{
		// The symbol is stored trimmed and upper-cased. Only the total and the positions are reset
		// here; the other statistics keep their values until calcRunStats runs.
		_runSym = strSym.trim().toUpperCase();
		_runSeq = patSeq;
		_percentTarget = percentTarget;
		_percentStop = percentStop;
		_runTotalPercent = 0;
		_arrPos.clear();
	}//startRun

	//  Add Position into position tracker, calc target and stop prices
	public int addPos(BTPos pos)
	{
		_arrPos.add(pos);
		// _posSeq is 1-based: the list size right after the add.
		pos._posSeq = _arrPos.size();
		//  Calc target and stop
		double priceOffset = (pos._priceEntry * _percentTarget) / 100;
		if (pos._posVol > 0)
			_priceTarget = pos._priceEntry + priceOffset;
		else
			_priceTarget = pos._priceEntry - priceOffset;

		priceOffset = (pos._priceEntry * _percentStop) / 100;
		if (pos._posVol > 0)
			_priceStop = pos._priceEntry - priceOffset;
		else
			_priceStop = pos._priceEntry + priceOffset;
		return pos._posSeq;
	}//addPos

	/**  Process Bar Action on Position
	 *
	 * @param bar - BarObject
	 * @param pos - Position object
	 * @return 2=Full Win, 1=Win Target, 0=None, -1 Hit Stop, -2,Full Loss
	 */
	public int checkBar(BarCore bar, BTPos pos)
	{
		//  Check Long Positions
		if (pos._posVol > 0)
		{
			//  Check Stop Loss
			if (bar._barLow <= _priceStop)
			{
				//  Check if below opening Stop then full loss
				if (bar._barHigh <= _priceStop)
				{
					pos.setExit(bar._barOpen);
					return -2;
				}
				//  Does not break opening stop, assume honoring close at stop loss price
				pos.setExit(_priceStop);
				return -1;
			}//if
			//  Check for Win Target
			if (bar._barHigh > _priceTarget)
			{
				//  Check if above opening Target then full win
				if (bar._barLow >= _priceTarget)
				{
					pos.setExit(bar._barOpen);
					return 2;
				}
				//  Does not break opening Target, assume honoring close at target loss price
				pos.setExit(_priceTarget);
				return 1;
			}//if
			return 0;
		}//if
		//  Check Short Positions
		if (bar._barHigh >= _priceStop)
		{
			//  Check if low >= Stop then full loss
			if (bar._barLow >= _priceStop)
			{
				pos.setExit(bar._barOpen);
				return -2;
			}
			//  Does not break opening stop, assume honoring close at stop loss price
			pos.setExit(_priceStop);
			return -1;
		}//if
		//  Check for Win Target
		if (bar._barLow < _priceTarget)
		{
			//  Check if below opening Target then full win
			if (bar._barHigh <= _priceTarget)
			{
				pos.setExit(bar._barOpen);
				return 2;
			}
			//  Does not break opening Target, assume honoring close at target loss price
			pos.setExit(_priceTarget);
			return 1;
		}//if
		return 0;
	}//checkBar

	public int getNumPos()
	{
		return _arrPos.size();
	}//getNumPos
	
	@Override
	public String toString()
	{
		return getTxt(3);
	}//toString

	public String getTxt(int nFormat)
	{
		// Formats come in header/row pairs: 0 heads 1, 4 heads 5, and 6 heads 7.
		if (nFormat == 0)
			return "Symbol    ,Pattern, Total,  Prob,CL,CW,   PF,Trades,Winner,  Gains,Lossses";
		else if (nFormat == 1)
		{
			String strSym = String.format("%-10.10s", _runSym);
			return strSym + "," + UtilString.fixedInt(_runSeq, SEQ_LENGTH) + "," +
					String.format("%6.2f", _runTotalPercent) + "," +
					String.format("%6.2f", _runWinPercent, 2) + "," +
					String.format("%2d", _runContinuousLossCnt) + "," +
					String.format("%2d", _runContinuousWinCnt) + "," +
					String.format("%5.2f", _runProfitFactor) + "," +
					String.format("%6d", _arrPos.size()) + "," +
					String.format("%6d", _runWinCnt) + "," +
					String.format("%7.2f", _runGainPercent, 2) + "," +
					String.format("%7.2f", _runLossPercent, 2);
		}//if
		else if (nFormat == 2)
		{
			return "Total=" + UtilString.formatDoublePrecison(_runTotalPercent, 2) + "%, " +
					"Win=" + UtilString.formatDoublePrecison(_runWinPercent, 2) + "%(" + _runWinCnt + "), " +
					_arrPos.size() + " Positions, " +
					"Target=" + UtilString.formatDoublePrecison(_priceTarget, 5) + "(" + UtilString.formatDoublePrecison(_percentTarget, 2) + "%), " +
					"Stop=" + UtilString.formatDoublePrecison(_priceStop, 5) + "(" + UtilString.formatDoublePrecison(_percentStop, 2) + "%),"
			;
		}//if
		else if (nFormat == 3)
		{
			return "Total=" + UtilString.formatDoublePrecison(_runTotalPercent, 2) + "%, " +
					"Win=" + UtilString.formatDoublePrecison(_runWinPercent, 2) + "%(" + _runWinCnt + "), " +
					_arrPos.size() + " Positions, " +
					"ProfitFactor=" + String.format("%.2f", _runProfitFactor) + ", " +
					"CL=" + _runContinuousLossCnt + ", " +
					"CW=" + _runContinuousWinCnt + ", " +
					"Pattern#" + UtilString.fixedInt(_runSeq, SEQ_LENGTH) + ", " +
					"Sym=" + _runSym + ", " +
					"Gain=" + String.format("%.2f", _runGainPercent, 2) + ", " +
					"Loss=" + String.format("%.2f", _runLossPercent, 2)
			;
		}//if
		else if (nFormat == 4)
			return "Count,Target,  Stop,Win Rate,Profit Factor,Trades,Payoff Ratio,Expectation,";
		else if (nFormat == 5)
		{
			String strRobust = "";
			strRobust += String.format("%5d,", _runRobustSeq);
			strRobust += String.format("%6.2f,", _percentTarget);
			strRobust += String.format("%6.2f,", _percentStop);
			strRobust += String.format("%8.2f,", _runWinPercent);
			strRobust += String.format("%13.5f,", _runProfitFactor);
			strRobust += String.format("%6d,", getNumPos());
			strRobust += String.format("%12.5f,", _runRobustPayoffRatio);
			strRobust += String.format("%11.2f,", _runRobustExpectation);
			return strRobust;
		}//if
		else if (nFormat == 6)
			return "DropWin, DropPF,Status,";
		else if (nFormat == 7)
		{
			// State 0 or below prints blank columns of the same width, so the rows stay aligned.
			if (_runRobustDropState < 1)
				return "       ,       ,     ,";
			String strRef = "";
			switch (_runRobustDropState)
			{
			case 1:
				strRef = "Below";
				break;
			case 2:
				strRef = "Ref  ";
				break;
			case 3:
				strRef = "Above";
				break;
			default:
				strRef = "     ";
				break;
			}//switch
			String strDrop = "";
			strDrop += String.format("%7.2f,", _runRobustDropWin);
			strDrop += String.format("%7.2f,", _runRobustDropPF);
			strDrop += strRef + ",";
			return strDrop;
		}//if
		return "Unknown format: " + nFormat;
	}//getTxt

	public void closeRun()
	{
		//  Reset Transient Values
		_percentTarget = 0;
		_percentStop = 0;
		_priceTarget = 0;
		_priceStop = 0;
		_runTotalPercent = 0;
		_arrPos.clear();
	}//closeRun

	//  Calculate Running Statistics
	public void calcRunStats()
	{
		_runTotalPercent = 0;
		_runWinCnt = 0;
		_runContinuousLossCnt = 0;
		_runContinuousWinCnt = 0;
		_runGainPercent = 0;
		_runLossPercent = 0;
		int continuousWinCnt = 0;
		int continuousLossCnt = 0;
		int maxPos = getNumPos();
		for (int idxPos = 0; idxPos < maxPos; idxPos++)
		{
			BTPos pos = getPos(idxPos);
			// Positions with no exit price are left out of the sums and streaks, but they still
			// count in maxPos below.
			if (pos.getPriceExit() <= 0)
				continue;
			pos.calcPL(1.0, 0);
			// This is the list neighbour, even if that position was skipped for having no exit.
			BTPos posPrev = getPos(idxPos - 1);
			_runTotalPercent += pos.getPercent();
			//  Win Statistics
			if (pos.getPercent() > 0)
			{
				_runWinCnt++;
				_runGainPercent += pos.getPercent();
				continuousLossCnt = 0;
				if (continuousWinCnt == 0)
					continuousWinCnt = 1;
				else if (posPrev != null)
				{
					if (posPrev.getPercent() > 0)
						continuousWinCnt++;
				}//if
				if (_runContinuousWinCnt < continuousWinCnt)
					_runContinuousWinCnt = continuousWinCnt;
			}
			else
			{
				_runLossPercent += pos.getPercent();
				continuousWinCnt = 0;
				if (continuousLossCnt == 0)
					continuousLossCnt = 1;
				else if (posPrev != null)
				{
					if (posPrev.getPercent() <= 0)
						continuousLossCnt++;
				}//if
				if (_runContinuousLossCnt < continuousLossCnt)
					_runContinuousLossCnt = continuousLossCnt;
			}//if
		}//for idxPos
		//  Calc Win Percent
		_runWinPercent = 0;
		if (maxPos > 0)
			_runWinPercent = (100.0 * _runWinCnt) / maxPos;
		//  Calc profit factor
		_runProfitFactor = 0;
		// Profit factor is gains divided by the absolute value of losses: 6 / 2 = 3.0. With no
		// losses and some gains, it is capped at 99.99.
		if (_runLossPercent < 0)
			_runProfitFactor = (-_runGainPercent) / _runLossPercent;
		if (_runLossPercent == 0 && _runGainPercent > 0)
			_runProfitFactor = 99.99;
		//  Calc Robust Values
		double avgGainTrd = 0;
		if (_runWinCnt > 0)
			avgGainTrd = _runGainPercent / _runWinCnt;
		double avgLossTrd = 0;
		// This includes positions skipped above, so they lower the average loss.
		int runLossCnt = maxPos - _runWinCnt;
		if (runLossCnt > 0)
			avgLossTrd = _runLossPercent / runLossCnt;
		_runRobustPayoffRatio = 0;
		if (avgLossTrd < 0)
			_runRobustPayoffRatio = avgGainTrd / (-avgLossTrd);
		// Expectation is W × (R + 1) − 1. Win 50% with payoff 2 gives 0.5 × 3 − 1 = 0.5.
		_runRobustExpectation = ((_runWinPercent / 100) * (_runRobustPayoffRatio + 1)) - 1.0;
	}//calcRunStats

	public BTPos getPos(int idxPos)
	{
		if (idxPos < 0 || idxPos >= getNumPos())
			return null;
		return _arrPos.get(idxPos);
	}//getPos
}//MKC_BTRun
