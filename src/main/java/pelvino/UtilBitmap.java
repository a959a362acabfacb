/*
 * Keeps a fixed number of boolean slots, all false at start. Get and set ignore indexes out of
 * range: reading gives false, writing returns -1. getTxt renders the slots in one of four formats.
 * Format 1 is one 0 or 1 per slot. Format 2 is four hex digits per group of 16 slots. Format 3 is
 * the hit count followed by format 2, and format 4 is the count alone. Any other format gives an
 * empty string.
 */
package pelvino;

public class UtilBitmap
// ************************************************
{
    // ---------------------------------------------
    // Class Private Data Members
    // ---------------------------------------------
    private int _bmMaxSlots;
    boolean [] _arrBool;




    public UtilBitmap(int maxSlots)
	// -----------------------------------------
	{
		_bmMaxSlots = maxSlots;
		initBM();
	}


    /**
     * Throws away the old array, so any earlier settings are lost, and returns the slot count.
     */
    public int initBM()
	// -----------------------------------------
	{
		_arrBool = null;
		_arrBool = new boolean[_bmMaxSlots];
		for (int idxSlot=0; idxSlot<_bmMaxSlots; idxSlot++)
			_arrBool[idxSlot] = false;
		return _bmMaxSlots;
	}


    public boolean getSlot(int idxSlot)
    // -----------------------------------------
    {
        if (idxSlot < 0 || idxSlot >= _bmMaxSlots)
            return false;
        return _arrBool[idxSlot];
    }

    public int setSlot(int idxSlot, boolean bOnOff)
    // -----------------------------------------
    {
        if (idxSlot < 0 || idxSlot >= _bmMaxSlots)
            return -1;
        _arrBool[idxSlot] = bOnOff;
        return 0;
    }


    public String getTxt(int nFormat)
    // -----------------------------------------
    {
        String strOut = "";

        // Slot 0 comes first in the string, for example "101" for three slots with 0 and 2 set.
        if (nFormat == 1)
        {
            for (int idxSlot=0; idxSlot<_bmMaxSlots; idxSlot++)
            {
                if (_arrBool[idxSlot])
                    strOut += "1";
                else
                    strOut += "0";
			}
		}

		if (nFormat == 2)
		{
			int valHex = 0x01;
			valHex = 0x00;
			for (int idxSlot=0; idxSlot<_bmMaxSlots; idxSlot++)
			{
				if (idxSlot > 0)
				{
					// A finished group is written out when the next one starts. For example, with
					// 20 slots, slot 16 starts the second group.
					if ((idxSlot % 16) == 0)
					{
						strOut += UtilString.getHexStringFixed(valHex, 4);
						valHex = 0x00;
					}
				}

				if (_arrBool[idxSlot])
				{
					// For example, slot 17 sits at position 1 of its group, so it is shifted by 14
					// into 0x4000. Slot 0 alone gives 0x8000.
					int nShift = (15 - (idxSlot % 16)); // slot 0 of a group is the top bit of 4 hex digits
					valHex |= (0x01 << nShift);
				}
			}
			// the last group is still pending after the loop
			if (_bmMaxSlots > 0)
			{
			    strOut += UtilString.getHexStringFixed(valHex,4);
			}
        }

        if (nFormat == 3)
        {
            int cntHits = getNumHits();
            // The count is right-aligned in five characters and followed by a comma, for example "
            // 2," before the hex text.
            return String.format("%5d,",cntHits) + getTxt(2);
        }

        if (nFormat == 4)
        {
            int cntHits = getNumHits();
            return String.format("%5d,",cntHits);
        }

        return strOut;
    }

    /**
     * Counts the true slots by scanning every slot on each call; no running total is kept.
     */
    public int getNumHits()
    // -----------------------------------------
    {
        int cntHits = 0;
        for (int idxSlot=0; idxSlot<_bmMaxSlots; idxSlot++)
        {
            if (_arrBool[idxSlot])
                cntHits++;
        }
        return cntHits;
    }

    public String toString()
    // -----------------------------------------
    {
        return "Slots="+_bmMaxSlots+", Hits="+getNumHits();
    }


}
