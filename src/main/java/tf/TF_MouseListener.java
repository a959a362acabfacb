/*
 * Forwards mouse presses and releases to the TF_Model in _mgr, which must be set before events
 * arrive; clicks, enter and exit are ignored.
 */
package tf;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.SwingUtilities;

public class TF_MouseListener implements MouseListener {
	public TF_Model _mgr;
	
	@Override
	public void mouseClicked(MouseEvent arg0) {
	}

	@Override
	public void mouseEntered(MouseEvent arg0) {
	}

	@Override
	public void mouseExited(MouseEvent arg0) {
	}

	@Override	// mouse down
	public void mousePressed(MouseEvent evt) {
		int nX = (int) evt.getPoint().getX();
		int nY = (int) evt.getPoint().getY();
		
       	// The row is y divided by row height, e.g. y 45 with height 20 gives row 2. It is set
       	// before any button is handled.
       	_mgr._currRowIdx  = nY / _mgr.GetRowHeight();
		if (SwingUtilities.isLeftMouseButton(evt)) {
			_mgr.procMouseLeftClick(nX,nY,true);
		}
	}

	@Override // mouse up
	public void mouseReleased(MouseEvent evt) {
	    int nX = (int) evt.getPoint().getX();
	    int nY = (int) evt.getPoint().getY();
	    
       	// On release the right button opens the popup, and the left button reports false where the
       	// press reported true.
       	_mgr._currRowIdx  = nY / _mgr.GetRowHeight();	       
	       if (SwingUtilities.isRightMouseButton(evt)) {
	    	   _mgr.showPopup(evt);
	       }
	       if (SwingUtilities.isLeftMouseButton(evt)) {
	    	   _mgr.procMouseLeftClick(nX,nY,false);
	       }
		
		
	}

}
