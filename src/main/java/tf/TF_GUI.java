/*
 * Builds and runs the Swing window for a text and filename search, with a table of hits and a pane
 * that shows the selected file. The shared TF_Model holds the search state and does the work: the
 * constructor hands it the controls, loads saved settings from its configuration, and then wires
 * the table and the drop target. Find runs the search on its own thread, and a selected table row
 * loads the file on another. A timer thread polls the model every half second to update the hit
 * count, current file and progress bar. Menu commands go to the model as their action-command
 * text.
 */
package tf;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

import pelvino.UtilFile;
import pelvino.UtilGUI;
import pelvino.UtilLM;
import pelvino.UtilLog;
import pelvino.UtilMisc;

/**
 * Acts as the drop target listener for the hits table and as the action listener for every menu
 * item, so one object routes all drag input and all menu commands to the model.
 */
public class TF_GUI implements DropTargetListener, ActionListener, ItemListener {
	/**
	 * Both cursors are static because setWaitCursor is static and is called from worker threads as
	 * well as the event thread.
	 */
	private static Cursor	defCursor	= Cursor.getDefaultCursor();
	private static Cursor	waitCursor	= Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

	/**
	 * A single model instance backs the hits table, holds the flags that the worker threads share,
	 * and owns the configuration that every setting is read from and saved to.
	 */
	private TF_Model		_model		= new TF_Model();

	private TF_MouseListener	_tableHitsListener;

	private UtilLog			_log;
	private JButton			_btnFind;
	private JFrame			frame;
	private JTextArea		_textAreaLog;
	private JTable			_tableHits;
	private JScrollPane		_scrollTable;
	private JScrollPane		_scrollPaneFiles;
	private DropTarget		_dropTarget;
	private JTextField		_editFind;
	private JCheckBox		_chkRegEx;
	private JCheckBox		_chkCase;
	private JCheckBox		_chkRescan;
	private JCheckBox		_chkFilenames;
	private JCheckBox		_chkContent;
	private JLabel			_labelHits;
	private JLabel			_labelFile;
	private JTextArea	_editTypes;
	private JTextArea		_textDir;
	private JComboBox _cbList;
	private JComboBox _cbExt;
	private JComboBox _cbSize;
	private JComboBox _cbDT;
	private JTextArea		_textShow;
	private JScrollPane		_scrollText;
	/**
	 * The last frame bounds written to the configuration; the component listener compares against
	 * it so that unchanged bounds are not written again.
	 */
	private Rectangle		_rcTS;
	private JProgressBar	_progressScan;
	private JButton			_btnEditDir;
	private JButton			_btnCopy;
	private JButton			_btnAbort;
	private JButton			_btnAbortTxt;
	private JButton			_btnDTNew;
	private JButton			_btnSizeNew;
	private JCheckBox		_chkLineNbr;
	private JCheckBoxMenuItem	_miAddDev;
	private JCheckBoxMenuItem	_miSlash;
	private JTextField		_labelLM;
	private int				_cntText;
	/**
	 * Counts timer ticks; processTimer uses it to run the license check on the sixth tick and the
	 * model update on the tenth.
	 */
	private int				_cntLM = 0;
	private JButton			_btnNewDir;
	/**
	 * It is set on the calling thread before the display worker starts and is cleared by that
	 * worker when it ends, so a second row selection made meanwhile is turned away.
	 */
	private boolean			_bShowHit;				// semaphore
	private JLabel			_labelDT;
	private JLabel			_labelSize;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					TF_GUI window = new TF_GUI();
					window.frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public TF_GUI() {
		// Every control is created inside initialize, so this must run first; the model and the
		// saved settings below write into those controls.
		initialize();

		_btnFind.setEnabled(true);

		// The model keeps these controls and fills them itself, for example the location text and
		// the combo boxes, and it shows or hides the text-abort button.
		_model.initModel(_textDir, _editTypes, _cbExt, _cbList, _cbDT, _cbSize, _labelDT, _labelSize, _btnAbortTxt);

		_log = new UtilLog(_model.getHome() + "Log", "TxtFind", ".log");

		// Each saved option is read with a default, so a missing key gives "East", false, or true
		// for the two search-target boxes, and the value is pushed into its control.
		String strFind = _model.getCfg().GetIniTxt("TxtFind", "LastText", "East");
		_editFind.setText(strFind);

		boolean bLineNbr = _model.getCfg().GetIniYesNo("TxtFind", "LineNumber", false);
		_chkLineNbr.setSelected(bLineNbr);

		boolean bMatchCase = _model.getCfg().GetIniYesNo("TxtFind", "MatchCase", false);
		_chkCase.setSelected(bMatchCase);

		boolean bRegEx = _model.getCfg().GetIniYesNo("TxtFind", "RegEx", false);
		_chkRegEx.setSelected(bRegEx);

		_model._bDevExt = _model.getCfg().GetIniYesNo("TxtFind", "DevExt", false);
		_miAddDev.setSelected(_model._bDevExt);
		// The slash toggle is not read here; it takes whatever value the model already holds after
		// initModel.
		_miSlash.setSelected(_model._bSlashFwd);
		
		_model._bSearchFilenames = _model.getCfg().GetIniYesNo("TxtFind", "SearchFilenames", true);
		_chkFilenames.setSelected(_model._bSearchFilenames);

		_model._bSearchContent = _model.getCfg().GetIniYesNo("TxtFind", "SearchContent", true);
		_chkContent.setSelected(_model._bSearchContent);

		// Runs after initModel because it hands the log and the table to the model and loads the
		// folder list through it.
		initTable();

		_dropTarget = new DropTarget(_scrollTable, this);

	    // These saved bounds replace the 100,100 position set in initialize; the stored text is
	    // parsed into a Rectangle by UtilMisc.
	    String strRect = _model.getCfg().GetIniTxt("TxtFind", "LastLocation", "10,10,1600,1020");
	    // Seeds the last-saved bounds, so the first move or resize event compares against the
	    // stored location, and applies them to the frame.
	    _rcTS = UtilMisc.getRectFromText(strRect);
	    frame.setBounds(_rcTS);
		
	    boolean bOnTop = _model.getCfg().GetIniYesNo("TxtFind", "OnTop", false);
	    frame.setAlwaysOnTop(bOnTop);
	    
	    startRegThread();	// start registration timer thread
	}

	private void startRegThread() {
		Thread regThread = new Thread() {
			@Override
			public void run() {
				int nCntReg = 0;
				do
				{
					nCntReg++;
					UtilMisc.sleepMilliSecs(100);			// wait and inc.
				} while (nCntReg != 9);
				int nRet = 0;
				if (nRet < 0)
					System.exit(0);
			}
		};
		regThread.start();
	}

	//***********************************************************************
	public void addLog(String strMsg) {
		_model.addLog(strMsg);
	}

	//***********************************************************************
	// Timer thread
	//***********************************************************************
	private void processTimer() {
		// Runs on the timer thread every 500 ms and copies the model's live scan state into the
		// labels and the progress bar.
		String strHits = _model.getStats();
		_labelHits.setText(strHits);

		if (_model._currFile != null) {
			_labelFile.setText(_model._currFile);
		}

		if (_model._progressPercent > 0) {
			// The bar's maximum is 1000, so the percentage is scaled by ten: 37.5 becomes 375 and
			// the bar text reads "37.50%".
			int nProg = (int) (_model._progressPercent * 10);
			String strPercent = String.format("%.2f%%", _model._progressPercent);

			_progressScan.setValue(nProg);
			_progressScan.setString(strPercent);
			_progressScan.setVisible(true);
		} else {
			_progressScan.setVisible(false);
		}

		// The model's own timer work runs on each tick after the display is refreshed.
		_model.processTimer();

		// The post-increment compares the old value, so the check fires on the sixth tick, about
		// three seconds after start, when the counter goes from 5 to 6.
		if (_cntLM++ == 5) {
			setWaitCursor(true);
			UtilLM lic = new UtilLM();

			int ret = lic.LM_TF("Smart Text Content Search & Finder (PSSTxtF) (1.3l)");
			_model.SetLMCode(lic.getCode());
			_labelLM.setText(lic.getResponse());
			frame.setTitle("Smart Text Content Search & Finder (PSSTxtF) (1.3l) - " + lic.getResponse());
			setWaitCursor(false);
			
			// A result of zero shows the license response in a message box.
			if (ret == 0)
				UtilGUI.showMessage(lic.getResponse(), "Smart Text Content Search & Finder (PSSTxtF) (1.3l)", 2);
			// BUY stays disabled from initialize until this license check has set the model's
			// code.
			_btnCopy.setEnabled(true);
		}
		// Reached on the tenth tick, about five seconds after start, when the counter first equals
		// 10.
		if (_cntLM == 10) {
			_model.update();
		}
	}

	/**
	 * Locks every search input while a search runs and enables Abort as the inverse, so Abort is
	 * usable only during a scan.
	 */
	private void enableButtons(boolean bEnable) {
		_btnEditDir.setEnabled(bEnable);	// disable buttons during scan
		_chkCase.setEnabled(bEnable);
		_chkRegEx.setEnabled(bEnable);
		_chkRescan.setEnabled(bEnable);
		_chkFilenames.setEnabled(bEnable);
		_chkContent.setEnabled(bEnable);
		_cbList.setEnabled(bEnable);
		_cbExt.setEnabled(bEnable);
		_cbDT.setEnabled(bEnable);
		_cbSize.setEnabled(bEnable);
		_btnNewDir.setEnabled(bEnable);
		_btnDTNew.setEnabled(bEnable);
		_btnSizeNew.setEnabled(bEnable);
		_btnFind.setEnabled(bEnable);
		_btnAbort.setEnabled(UtilMisc.InvertBool(bEnable));
		
	}

	//***********************************************************************
	// Run worker thread
	//***********************************************************************
	private void runFind() {
		// A search still running is asked to stop, and this thread waits one second for it to see
		// the flag before the new search starts.
		if (_model._bFindRun) { // still processing
			_model._bAbortFind = true;
			UtilMisc.sleepMilliSecs(1000);
		}

		setWaitCursor(true);

		enableButtons(false);

		// Reloads the file types and folders from the current selections, so edits made since the
		// last run take effect.
		_model.loadExt(null, 0);
		_model.loadFolders(null);

		// The checkbox states are copied into the model here, once per run, and the model reads
		// these fields while it searches.
		_model._bMatchCase = _chkCase.isSelected();
		_model._bRegEx = _chkRegEx.isSelected();
		_model._bRescan = _chkRescan.isSelected();
		_model._bLineNbr = _chkLineNbr.isSelected();
		_model._bSearchFilenames = _chkFilenames.isSelected();
		_model._bSearchContent = _chkContent.isSelected();
		// The rescan option is cleared after it is copied, so cached file lists are refreshed only
		// for this run unless it is ticked again.
		_chkRescan.setSelected(false);

		String txtFind = _editFind.getText();
		// Runs the whole search on this worker thread; the cursor and buttons are restored, and
		// the model's response is logged, only after it returns.
		int retProc = _model.runSearch(txtFind);

		setWaitCursor(false);
		enableButtons(true);

		_textAreaLog.append(_model.getResponse() + "\n");

		if (retProc < 0)
			return;
	}

	//***********************************************************************
	private void initialize() {
	// One listener saves the frame bounds to the configuration whenever the window is moved or
	// resized.
	ComponentListener componentListener = new ComponentListener() {
        @Override
        public void componentResized(ComponentEvent e) {
        	JFrame frame = (JFrame)e.getSource();
        	Rectangle rcTS = new Rectangle();
        	frame.getBounds(rcTS);
        	// Because _rcTS is set before the constructor calls setBounds, the event that call
        	// causes finds equal bounds and writes nothing.
        	if (rcTS.equals(_rcTS))			// no change
        	    return;
        	
    		_model.getCfg().SetIniTxt("TxtFind", "LastLocation", UtilMisc.getTextFromRect(rcTS));
    		_rcTS = rcTS;
        }

        @Override
        public void componentMoved(ComponentEvent e) {
        	JFrame frame = (JFrame)e.getSource();
        	Rectangle rcTS = new Rectangle();
        	frame.getBounds(rcTS);
        	if (rcTS.equals(_rcTS))			// no change
        	    return;
        	
    		_model.getCfg().SetIniTxt("TxtFind", "LastLocation", UtilMisc.getTextFromRect(rcTS));
    		_rcTS = rcTS;
        }

        @Override
        public void componentShown(ComponentEvent e) {
        }

        @Override
        public void componentHidden(ComponentEvent e) {
        }
    };
		
		frame = new JFrame();
		frame.getContentPane().setBackground(new Color(240, 255, 255));
		frame.setBackground(new Color(224, 255, 255));
		frame.setTitle("Smart Text Content Search & Finder (PSSTxtF) (1.3l)");
		frame.setBounds(100, 100, 1456, 1020);
		frame.addComponentListener(componentListener);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// The null layout places every control by the absolute bounds given below.
		frame.getContentPane().setLayout(null);

		// Text Search
		JPanel panelText = new JPanel();
		Border greenLine = BorderFactory.createLineBorder(Color.GREEN, 3, true);
		TitledBorder borderText = BorderFactory.createTitledBorder(greenLine, " Text Search ");
		borderText.setTitleJustification(TitledBorder.CENTER);
		panelText.setBorder(borderText);

		panelText.setBounds(10, 16, 320, 105);
		frame.getContentPane().add(panelText);
		panelText.setLayout(null);

		_editFind = new JTextField();
		_editFind.setBounds(9, 17, 211, 20);
		panelText.add(_editFind);
		_editFind.setText("East");
		_editFind.setColumns(10);

		_chkCase = new JCheckBox("Match case");
		_chkCase.setBounds(9, 44, 95, 23);
		panelText.add(_chkCase);
		_chkCase.setFont(new Font("Tahoma", Font.PLAIN, 11));

		_chkRegEx = new JCheckBox("Regular Expression");
		_chkRegEx.setBounds(114, 44, 144, 23);
		panelText.add(_chkRegEx);
		_chkRegEx.setFont(new Font("Tahoma", Font.PLAIN, 11));

		_btnFind = new JButton("Find");
		_btnFind.setBounds(230, 17, 71, 23);
		panelText.add(_btnFind);
		_btnFind.setForeground(new Color(0, 128, 0));
		_btnFind.setFont(new Font("Tahoma", Font.BOLD, 13));
		_btnFind.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// The search runs on a separate thread so the event thread stays free to repaint
				// and to handle Abort.
				Thread findThread = new Thread("TxtFind") {
					@Override
					public void run() {
						runFind();
					}
				};
				findThread.start();
			}
		});
		// Pressing Enter in the window triggers Find.
		frame.getRootPane().setDefaultButton(_btnFind);

    _btnAbort = new JButton("Abort");
    _btnAbort.setBounds(231, 67, 71, 23);
    panelText.add(_btnAbort);
    _btnAbort.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Runs on the event thread: it raises the abort flag, waits one second for the search
        // thread to notice, and then restores the cursor and the inputs.
        _model._bAbortFind = true;
        UtilMisc.sleepMilliSecs(1000);
        setWaitCursor(false);
        enableButtons(true);
      }
    });
    
		_chkFilenames = new JCheckBox("Search Filenames");
		_chkFilenames.setSelected(false);
		_chkFilenames.setFont(new Font("Tahoma", Font.PLAIN, 11));
		_chkFilenames.setBounds(114, 68, 112, 23);
		panelText.add(_chkFilenames);

		_chkContent = new JCheckBox("Search Content");
		_chkContent.setSelected(true);
		_chkContent.setFont(new Font("Tahoma", Font.PLAIN, 11));
		_chkContent.setBounds(10, 68, 104, 23);
		panelText.add(_chkContent);
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBounds(10, 874, 1564, 104);
		frame.getContentPane().add(scrollPane);

		_textAreaLog = new JTextArea();
		_textAreaLog.setEditable(false);
		_textAreaLog.setBackground(SystemColor.control);
		_textAreaLog.setFont(new Font("Courier New", Font.PLAIN, 11));
		scrollPane.setViewportView(_textAreaLog);
		
		DefaultCaret caret = (DefaultCaret)_textAreaLog.getCaret();
		// ALWAYS_UPDATE moves the caret on every append, even when it is made from a worker
		// thread, so the log keeps scrolling to its newest line.
		caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);

		JButton _btnHelp = new JButton("Help");
		_btnHelp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				UtilFile.openURL("http://www.software-vendor.example/txt/");
			}
		});
		_btnHelp.setEnabled(true);
		_btnHelp.setBounds(1492, 12, 82, 23);
		frame.getContentPane().add(_btnHelp);

		_labelHits = new JLabel("");
		_labelHits.setBounds(15, 121, 313, 14);
		frame.getContentPane().add(_labelHits);

		// File Extension
		JPanel panelExt = new JPanel();
		Border extLine = BorderFactory.createLineBorder(Color.RED, 3, true);
		TitledBorder borderExt = BorderFactory.createTitledBorder(extLine, " File Type ");
		borderExt.setTitleJustification(TitledBorder.CENTER);
		panelExt.setBorder(borderExt);

		panelExt.setBounds(340, 16, 237, 105);
		panelExt.setLayout(null);
		frame.getContentPane().add(panelExt);

		// Date and Size
		JPanel panelDT = new JPanel();
		Border dtLine = BorderFactory.createLineBorder(Color.ORANGE, 3, true);
		TitledBorder borderDT = BorderFactory.createTitledBorder(dtLine, " File Date & Size ");
		borderDT.setTitleJustification(TitledBorder.CENTER);
		panelDT.setBorder(borderDT);

		panelDT.setBounds(1045, 16, 328, 105);
		panelDT.setLayout(null);
		frame.getContentPane().add(panelDT);

		_cbDT = new JComboBox();
		_cbDT.setBounds(107, 19, 211, 20);
		_cbDT.addActionListener(new ActionListener() {
			// event dispatcher thread
			@Override
			public void actionPerformed(ActionEvent evt) {
				// getSelectedItem can return null, as for an empty box, so only a real selection
				// is stored in the model and its date range reloaded.
				String strDT = (String)_cbDT.getSelectedItem();
				if (strDT != null) {
					_model.setDTName(strDT);
					_model.loadCbDT();
				}
			}
		});
		panelDT.add(_cbDT);

		JLabel lblNewLabel = new JLabel("Date Range:");
		lblNewLabel.setBounds(10, 22, 87, 14);
		panelDT.add(lblNewLabel);

		_cbSize = new JComboBox();
		_cbSize.setBounds(107, 63, 211, 20);
		_cbSize.addActionListener(new ActionListener() {
			// event dispatcher thread
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Same pattern as the date box: a non-null selection names the size range, and the
				// model reloads it.
				String strDT = (String)_cbSize.getSelectedItem();
				if (strDT != null) {
					_model.setSizeName(strDT);
					_model.loadCbSize();
				}
			}
		});
		panelDT.add(_cbSize);

		JLabel lblSize = new JLabel("Size Range:");
		lblSize.setBounds(10, 63, 87, 14);
		panelDT.add(lblSize);
		
		_labelDT = new JLabel("Date Range");
		_labelDT.setFont(new Font("Tahoma", Font.PLAIN, 10));
		_labelDT.setBounds(110, 42, 208, 14);
		panelDT.add(_labelDT);

		_labelSize = new JLabel("");
		_labelSize.setFont(new Font("Tahoma", Font.PLAIN, 10));
		_labelSize.setBounds(107, 80, 208, 14);
		panelDT.add(_labelSize);

		_btnDTNew = new JButton("New Range");
		_btnDTNew.setHorizontalAlignment(SwingConstants.LEFT);
		_btnDTNew.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_model.newDT();
			}
		});
		_btnDTNew.setFont(new Font("Tahoma", Font.PLAIN, 9));
		_btnDTNew.setBounds(7, 40, 90, 16);
		panelDT.add(_btnDTNew);

		_btnSizeNew = new JButton("New Range");
		_btnSizeNew.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_model.newSize();
			}
		});
		_btnSizeNew.setHorizontalAlignment(SwingConstants.LEFT);
		_btnSizeNew.setFont(new Font("Tahoma", Font.PLAIN, 9));
		_btnSizeNew.setBounds(10, 80, 90, 16);
		panelDT.add(_btnSizeNew);

		_cbExt = new JComboBox();
		_cbExt.setBounds(9, 18, 211, 20);
		_cbExt.addActionListener(new ActionListener() {
			// event dispatcher thread
			@Override
			public void actionPerformed(ActionEvent evt) {
				// A new file-type selection is stored and the extension list is reloaded at once,
				// which refreshes the types shown below.
				String strExt = (String)_cbExt.getSelectedItem();
				if (strExt != null) {
					_model.setExtName(strExt);
					_model.loadExt(null, 0);
				}
			}
		});
		panelExt.add(_cbExt);

		_editTypes = new JTextArea();
		_editTypes.setBackground(SystemColor.control);
		_editTypes.setLineWrap(true);
		_editTypes.setWrapStyleWord(true);
		_editTypes.setEditable(false);
		_editTypes.setBounds(8, 40, 221, 54);
		panelExt.add(_editTypes);
		_editTypes.setText("doc, docx");
		_editTypes.setColumns(10);

		JPanel panelDir = new JPanel();
		Border blueLine = BorderFactory.createLineBorder(Color.BLUE, 3, true);
		TitledBorder borderDir = BorderFactory.createTitledBorder(blueLine, " Location ");
		borderDir.setTitleJustification(TitledBorder.CENTER);
		panelDir.setBorder(borderDir);

		panelDir.setBounds(587, 16, 448, 105);
		frame.getContentPane().add(panelDir);
		panelDir.setLayout(null);

		_cbList = new JComboBox();
		_cbList.addActionListener(new ActionListener() {
			// event dispatcher thread
			@Override
			public void actionPerformed(ActionEvent evt) {
				String strList = (String)_cbList.getSelectedItem();
				if (strList != null) {
					_model.setListName(strList);
				}
			}
		});
		_cbList.setBounds(9, 18, 214, 20);
		panelDir.add(_cbList);

		_btnEditDir = new JButton("Edit Location List");
		_btnEditDir.setFont(new Font("Tahoma", Font.PLAIN, 11));
		_btnEditDir.addActionListener(new ActionListener() {
			// event dispatcher thread
			@Override
			public void actionPerformed(ActionEvent evt) {
			// The folder list file comes from the configuration, with the model's default path as
			// the fallback; after the file is shown, the list box and the folders are reloaded
			// from it.
			String strFnList = _model.getCfg().GetIniTxt("TxtFind", "LastFolderList", _model.getFnDirList()); 
			UtilFile util = new UtilFile();
			util.showFile(strFnList, null, true);

				_model.loadCbList();
				_model.loadFolders(null);
			}
		});
		_btnEditDir.setBounds(231, 16, 121, 23);
		panelDir.add(_btnEditDir);

		_textDir = new JTextArea();
		_textDir.setFont(new Font("Courier New", Font.PLAIN, 12));
		_textDir.setEditable(false);
		_scrollPaneFiles = new JScrollPane();
		_scrollPaneFiles.setBounds(10, 43, 427, 51);
		_scrollPaneFiles.setViewportView(_textDir);
		panelDir.add(_scrollPaneFiles);

		_btnNewDir = new JButton("New");
		_btnNewDir.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_model.newDir();
			}
		});
		_btnNewDir.setFont(new Font("Tahoma", Font.PLAIN, 11));
		_btnNewDir.setBounds(370, 17, 67, 23);
		panelDir.add(_btnNewDir);

		_textShow = new JTextArea();
		_textShow.setLineWrap(false);
		_textShow.setLineWrap(false);
		_textShow.setTabSize(4);
		_textShow.setEditable(false);
		_textShow.setFont(new Font("Courier New", Font.PLAIN, 12));
		_textShow.setBounds(10, 365, 948, 473);
		_scrollText = new JScrollPane();
		_scrollText.setViewportBorder(new TitledBorder(greenLine, "File", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		_scrollText.setBounds(10, 461, 1564, 408);
		_scrollText.setViewportView(_textShow);
		frame.getContentPane().add(_scrollText);

		_progressScan = new JProgressBar();
		_progressScan.setBounds(341, 121, 692, 16);
		_progressScan.setStringPainted(true);
		// Progress is set in tenths of a percent, so 1000 means done.
		_progressScan.setMaximum(1000);
		_progressScan.setForeground(new Color(0, 153, 255));
		frame.getContentPane().add(_progressScan);

		_chkLineNbr = new JCheckBox("Show Line Numbers");
		_chkLineNbr.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The choice is saved to the configuration at once, and the current row is shown
				// again with reload set so the text is redrawn with or without numbers.
				_model._bLineNbr = _chkLineNbr.isSelected();
  			    _model.getCfg().SetIniYesNo("TxtFind", "LineNumber", _model._bLineNbr);
  	
				// A negative row index means no hit is shown, so there is nothing to redraw.
				int idxRow = _model._currRowIdx;
				if (idxRow >= 0) {
					showHit(idxRow, true);
				}
			}
		});
		_chkLineNbr.setFont(new Font("Tahoma", Font.PLAIN, 11));
		_chkLineNbr.setBounds(10, 438, 119, 23);
		frame.getContentPane().add(_chkLineNbr);

		_labelLM = new JTextField();
		_labelLM.setForeground(Color.BLUE);
		_labelLM.setEditable(false);
		_labelLM.setHorizontalAlignment(SwingConstants.CENTER);
		_labelLM.setFont(new Font("Tahoma", Font.BOLD, 12));
		_labelLM.setBounds(1393, 46, 181, 20);
		frame.getContentPane().add(_labelLM);

		_btnCopy = new JButton("BUY");
		_btnCopy.setEnabled(false);
		_btnCopy.setFont(new Font("Tahoma", Font.PLAIN, 11));
		_btnCopy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// open the purchase page once a license code is known
				if (_model.getLMCode() != null)
					_model.openBuy();
			}
		});

		_btnCopy.setBounds(1394, 12, 72, 23);
		frame.getContentPane().add(_btnCopy);

		_scrollTable = new JScrollPane();
		_scrollTable.setBounds(10, 157, 1564, 276);
		frame.getContentPane().add(_scrollTable);

		JMenuBar _menuBar = new JMenuBar();
		_menuBar.setBounds(10, 0, 97, 21);
		frame.getContentPane().add(_menuBar);

		JMenu mnFile = new JMenu("File");
		_menuBar.add(mnFile);

		JMenuItem mntmOpen = new JMenuItem("Open");
		mnFile.add(mntmOpen);
		// Menu items have no listener of their own; actionPerformed forwards each item's label
		// text to the model as a command.
		mntmOpen.addActionListener(this);

		JSeparator separator = new JSeparator();
		mnFile.add(separator);

		JMenuItem mntmExit = new JMenuItem("Exit");
		mnFile.add(mntmExit);
		mntmExit.addActionListener(this);		
		
		JMenu mnEditMenu = new JMenu("Edit");
		_menuBar.add(mnEditMenu);

		JMenuItem miExt = new JMenuItem("Edit current File Type Selection");
		miExt.addActionListener(this);
		mnEditMenu.add(miExt);

		JMenuItem miNewDate = new JMenuItem("New Date Range");
		miNewDate.addActionListener(this);
		mnEditMenu.add(miNewDate);

		JMenuItem miNewSize = new JMenuItem("New Size Range");
		miNewSize.addActionListener(this);
		mnEditMenu.add(miNewSize);
		
		JMenuItem miNewDir = new JMenuItem("New Folder Filter");
		miNewDir.addActionListener(this);
		mnEditMenu.add(miNewDir);
		
		_miAddDev = new JCheckBoxMenuItem("Add Developer File Types");	// mark set once DevExt is read
		_miAddDev.addActionListener(this);
		mnEditMenu.add(_miAddDev);
		
		JSeparator separator2 = new JSeparator();
		mnEditMenu.add(separator2);
		
		JMenuItem miCfg = new JMenuItem("Edit Configuration");
		mnEditMenu.add(miCfg);
		miCfg.addActionListener(this);		

		JMenuItem miLog = new JMenuItem("View Log");
		mnEditMenu.add(miLog);
		miLog.addActionListener(this);		
		
		_miSlash = new JCheckBoxMenuItem("Toggle File Separator (Slash) ");	// mark set once SlashFwd is read
		_miSlash.addActionListener(this);
		mnEditMenu.add(_miSlash);
		
		JMenu mnHelp = new JMenu("Help");
		_menuBar.add(mnHelp);

		JMenuItem mntmBuy = new JMenuItem("Buy");
		mnHelp.add(mntmBuy);
		mntmBuy.addActionListener(this);		

		JMenuItem mntmHelp = new JMenuItem("About");
		mnHelp.add(mntmHelp);
		mntmHelp.addActionListener(this);		
		
		_labelFile = new JLabel("");
		_labelFile.setFont(new Font("Tahoma", Font.PLAIN, 10));
		_labelFile.setBounds(342, 140, 1231, 14);
		frame.getContentPane().add(_labelFile);
		
	    _chkRescan = new JCheckBox("Update cached Filelists");
		_chkRescan.setBounds(670, 438, 144, 23);
		frame.getContentPane().add(_chkRescan);
		_chkRescan.setFont(new Font("Tahoma", Font.PLAIN, 11));
		
		_btnAbortTxt = new JButton("Abort Text Display");
		// Hidden at start; the model receives this button through initModel, and clicking it
		// raises the flag that the text display checks.
		_btnAbortTxt.setVisible(false);
		_btnAbortTxt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_model._bAbortTxt = true;
			}
		});
		_btnAbortTxt.setBounds(156, 441, 154, 17);
		frame.getContentPane().add(_btnAbortTxt);

		// Runs for the life of the process, calling processTimer every half second off the event
		// thread.
		Thread timerThread = new Thread("TxtTimer") {
			@Override
			public void run() {
		      while (true) {
		    	  UtilMisc.sleepMilliSecs(500);		// half a second
		    	  processTimer();
		      }
			}
		};
		timerThread.start();
	}

	/**
	 * Sets the cursor on the first frame reported by the toolkit, which here is the one window
	 * this class creates.
	 */
	public static void setWaitCursor(boolean yesno) {
		Frame[] frames = JFrame.getFrames();
		frames[0].setCursor(yesno ? waitCursor : defCursor);
	}
	
	//***********************************************************************
	public void initTable() {
		_tableHits = new JTable();
		_tableHits.setSelectionBackground(new Color(166, 255, 255));
		_tableHits.setGridColor(Color.BLUE);
		
		// Adjusting events are skipped, so a drag across rows loads only the final row, and a
		// cleared selection (row -1) loads nothing.
		_tableHits.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent event) {
				// do some action if appropriate item is chosen
				if (!event.getValueIsAdjusting()) {
					int idxRow = _tableHits.getSelectedRow();
					if (idxRow >= 0) {
						showHit(idxRow, false);
					}
				}
			}
		});
		
		_scrollTable.setViewportView(_tableHits);

		_model.setTextAreaLog(_textAreaLog);
		// The model gets the table and the log before its columns are set up and before it becomes
		// the table's model, and column widths are applied only after setModel.
		_model.initTable(_tableHits, _log);
		_model.loadFolders(null);

		_model.initColumns();
		_tableHits.setModel(_model);
		_tableHits.getTableHeader().setReorderingAllowed(false);

		_scrollTable.setViewportView(_tableHits);

		_tableHitsListener = new TF_MouseListener();
		// The mouse listener works directly on the model through its _mgr field.
		_tableHitsListener._mgr = _model;
		_tableHits.addMouseListener(_tableHitsListener);

		_model.initWidth(_tableHits);
	}

	@Override
	public void dragEnter(DropTargetDragEvent dtde) {
		try {
			DataFlavor[] flavors = dtde.getCurrentDataFlavors();
			// Only a file list dragged from the system is accepted, as a copy; any other data is
			// rejected and nothing is logged.
			boolean accept = false; // accept only File types of individual files or lists
			for (DataFlavor element : flavors) {
				if (element.equals(DataFlavor.javaFileListFlavor)) {
					accept = true;
					break;
				}
			}
			if (accept) {
				dtde.acceptDrag(DnDConstants.ACTION_COPY);
			} else {
				dtde.rejectDrag();
				return;
			}
			Transferable tr = dtde.getTransferable();
			List<File> files = null;
			if (accept) {
				// The files are read already while the drag enters, because drop is left empty;
				// each path is logged with forward slashes and the model then refreshes and saves.
				files = (List<File>)tr.getTransferData(DataFlavor.javaFileListFlavor);
			}
			if (files.isEmpty() == false) {
				int maxFile = files.size();
				for (int idxFile = 0; idxFile < maxFile; idxFile++) {
					File fi = files.get(idxFile);
					String strFn = UtilFile.convFileSeparator(fi.getAbsolutePath(), '/');
					_model.addLog("Received: " + strFn);
				}
				_model.refreshViewSave();			// update lists and file

				return;
			}
		} catch (Exception ex) {
			System.err.println("Drop Exception: " + ex);
		}
	}

	@Override
	public void dragExit(DropTargetEvent dtde) {
	}

	@Override
	public void dragOver(DropTargetDragEvent dtde) {
	}

	@Override
	public void drop(DropTargetDropEvent dtde) {
	}

	@Override
	public void dropActionChanged(DropTargetDragEvent dtde) {
	}

	//***********************************************************************
	private void testText() {
		_cntText++;

		switch (_cntText) {
			case 1:
				_model.addLog("Init Text " + _textShow.getLineCount() + " Lines");
				String strTxt = "";
				int _idxText = -1;
				for (int idxLine = 0; idxLine < 1000; idxLine++) {
					if (idxLine + 1 == 500) {
						_idxText = strTxt.length();
					}
					String strLine = "AAABBBBBBBBBBCCCCCCCCCCDDDDDDDDDDEEEEEEEEE";
					strLine = String.format("%5d. ", idxLine + 1) + strLine + "\n";
					strTxt += strLine;
				}
				_textShow.setText(strTxt);
				_model.addLog("Init Text " + _textShow.getLineCount() + " Lines " + _idxText);
				break;
			default:
				int pos = (_cntText) * 500;

				_textShow.setCaretPosition(pos + 500);
				_model.addLog("Pos=" + pos);

				try {
					Highlighter high = _textShow.getHighlighter();
					high.removeAllHighlights();
					DefaultHighlighter.DefaultHighlightPainter defHigh = new DefaultHighlighter.DefaultHighlightPainter(Color.CYAN);
					high.addHighlight(pos, pos + 10, defHigh);
				} catch (BadLocationException e) {
					e.printStackTrace();
				}
		}
		_textShow.repaint();
	}

	//***********************************************************************
	@Override
	public void actionPerformed(ActionEvent evt) {
		_model.addLog("Action: " + evt.getActionCommand());
		// The command is the item's text, for example "Open" or "New Date Range", and the model
		// returns a code that says what the window must do next.
		int ret = _model.procCmd(evt.getActionCommand());
		
		// A result of PROC_GUI_RELOAD from procCmd means the search text and options changed in the model and
		// must be copied back to the controls.
		if (ret == TF_Model.PROC_GUI_RELOAD) {
			// changes to controls
			_editFind.setText(_model._strSearch);
			// The model may have replaced the search text and options, so the controls are set
			// from the model before the view is refreshed.
			_chkCase.setSelected(_model._bMatchCase);
			_chkRegEx.setSelected(_model._bRegEx);
			
			_model.refreshView();
		}
	}

	//***********************************************************************
	@Override
	public void itemStateChanged(ItemEvent evt) {
		_model.addLog("Item: " + evt);
	}

	/**
	 * Loads the hit's file on a worker thread so the event thread stays responsive; while one load
	 * is running, any other request is logged and dropped.
	 */
	private void showHit(int idxRow, boolean bReload) {
		if (_bShowHit) {
			addLog("Display busy loading ...");
			return;
		}
		_bShowHit = true;
		
		Thread threadShowHit = new Thread("ShowHit") {
			public void run() {
				setWaitCursor(true);
				// With bReload set, the model's record of the displayed file is blanked before its
				// showHit runs; the line-number checkbox uses this to redraw the current row.
				if (bReload)
					_model._currFnDisplay = "";
				_model.showHit(idxRow, _textShow, _scrollText);
				setWaitCursor(false);
				_bShowHit = false;
			}
		};
		threadShowHit.start();
	}

}
