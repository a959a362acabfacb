/*
 * Starts a Swing desktop window and keeps the main thread alive while it is open. main calls
 * initMDI, which works out the window position and size and builds a UtilMDIMain frame that exits
 * the JVM on close. It then calls start, which shows that frame and polls _bLoop once per second.
 * The frame's Exit menu item clears _bLoop through its reference to this object.
 */
package pelvino;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JFrame;

/**
 * MDI framework for Java
 *
 */
public class UtilMDI {

    public static final int DFLT_CX = 800;
    public static final int DFLT_CY = 600;
    public static final int DFLT_MARGIN_X = 50;
    
    UtilMDIMain _desktopFrame;  // desktop frame for all children

    // size of window desktop
    private Rectangle _desktopRect = new Rectangle(DFLT_CX,DFLT_CY);
    private UtilMDI _mdi;

    // position of window desktop
    private int _nX0;
    private int _nY0;

    // size of window desktop
    private int _nCX = DFLT_CX;
    private int _nCY = DFLT_CY;

    // MDI execution
    public boolean _bLoop = true;
    
    private void initMDI(int nX0, int nY0, int nCX, int nCY) {
        // An origin of zero or below keeps the field default of 0.
        if (nX0 > 0) _nX0 = nX0;
        if (nY0 > 0) _nY0 = nY0;
        
        // start at max size of screen less the margin
        _desktopRect = getScreenMax();
        // Example: on a 1920x1080 virtual screen with origin (10,10), the width is 1920-10-50=1860
        // and the height is 1080-10=1070. A positive nCX or nCY then replaces these values.
        _nCX = (int) _desktopRect.getWidth() - _nX0 - DFLT_MARGIN_X;
        _nCY = (int) _desktopRect.getHeight() - _nY0;
        if (nCX > 0) _nCX = nCX;
        if (nCY > 0) _nCY = nCY;

        _desktopFrame = new UtilMDIMain(this,_nX0, _nY0, _nCX, _nCY);
        _desktopFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        _desktopFrame.setBounds(_nX0, _nY0, _nCX, _nCY);
        _desktopFrame.setResizable(true);
    }
    
    // init test
    public static void main(String[] args) {
        UtilMDI mdi = new UtilMDI();
        mdi.initMDI(10,10,800,1000);
        mdi.start();
    }
    
    private void start() {
        _desktopFrame.setVisible(true);
        // _bLoop is public and non-volatile and is cleared from the Swing Exit handler, so this
        // loop depends on that write becoming visible here.
        while (_bLoop){
            // loop until exit
            UtilMisc.sleepMilliSecs(1000);
        }
    }
    /**
     * Returns the union of the bounds of every configuration of every screen device, so the
     * rectangle spans all monitors, including any gaps between them.
     */
    public static Rectangle getScreenMax() {
        Rectangle virtualBounds = new Rectangle();
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gs = ge.getScreenDevices();
        for (int j = 0; j < gs.length; j++) { 
           GraphicsDevice gd = gs[j];
           GraphicsConfiguration[] gc =
                 gd.getConfigurations();
           for (int idxScreen = 0; idxScreen < gc.length; idxScreen++) {
              Toolkit.getDefaultToolkit().getScreenInsets(gc[idxScreen]);
              virtualBounds =
                 virtualBounds.union(gc[idxScreen].getBounds());
           }
        }
        return virtualBounds;
     }

} // UtilMDI
