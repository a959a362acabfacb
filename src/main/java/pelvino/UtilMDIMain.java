package pelvino;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * 
 * Main class for MDI Framework
 * 
 */

public class UtilMDIMain extends JFrame {
    
    public static final int DFLT_CX = 800;
    public static final int DFLT_CY = 600;
    
    private JDesktopPane _desktopFrame;  // desktop frame for all children

    // size of window desktop
    private Rectangle _desktopRect = new Rectangle(DFLT_CX,DFLT_CY);

    // position of window desktop
    private int _nX0;
    private int _nY0;

    // size of window desktop
    private int _nCX = DFLT_CX;
    private int _nCY = DFLT_CY;
    private UtilMDI _mdi;
    
    /**
     * Non-positive arguments fall back as in UtilMDI, but without the margin. The computed size
     * only sizes the desktop pane; the frame bounds are set by the caller.
     */
    public UtilMDIMain(UtilMDI mdi, int nX0, int nY0, int nCX, int nCY) {
        
        _mdi = mdi;
        
        if (nX0 > 0) _nX0 = nX0;
        if (nY0 > 0) _nY0 = nY0;
        
        // start at max size of screen
        _desktopRect = UtilMDI.getScreenMax();
        _nCX = _desktopRect.width - _nX0;
        _nCY = _desktopRect.height - _nY0;
        if (nCX > 0) _nCX = nCX;
        if (nCY > 0) _nCY = nCY;

        // adding menu bar
        JMenuBar bar = new JMenuBar();
        JMenu menuFile = new JMenu("File");
        JMenuItem miAddFrame = new JMenuItem("Add Frame");
        menuFile.add(miAddFrame);
        JMenuItem miExit = new JMenuItem("Exit");
        menuFile.add(miExit);

        bar.add(menuFile);
        setJMenuBar(bar);
       
        // adding the JDesktopPane
        _desktopFrame = new JDesktopPane();
        // The content pane's default BorderLayout puts the pane in CENTER, so layout resizes it to
        // the frame regardless of this size.
        _desktopFrame.setSize(_nCX, _nCY);
        _desktopFrame.setVisible(true);
        
        // add the JDesktopPane to this frame
        add(_desktopFrame);
        
        // event for adding another frame by clicking on the "Add Frame" menu
        miAddFrame.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent evt){
                System.err.println(evt.getActionCommand());
                // adding a basic JInternalFrame
                JInternalFrame frame = new JInternalFrame("Child", true, true, true, true);
                MyJPanel panel = new MyJPanel();
                frame.add(panel, BorderLayout.CENTER);
                frame.setSize(200,300);
                // pack replaces the 200x300 size with the panel's preferred size.
                frame.pack();
                _desktopFrame.add(frame);
                frame.setVisible(true);
            }
        });
        // evnent for exiting
        miExit.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent evt){
                System.err.println(evt.getActionCommand());
                // Clears the loop flag and closes the frame as its close box does (EXIT_ON_CLOSE).
                _mdi._bLoop = false;
                dispatchEvent(new WindowEvent(UtilMDIMain.this, WindowEvent.WINDOW_CLOSING));
            }
        });
        
    }

    // observer interface for MDI frame and menu setup
    public interface MDIObserver {
        
        public int mdi_initFrame(BTMgr bt);
        public int mdi_initMenu(BTMgr bt);
        
    }
}
