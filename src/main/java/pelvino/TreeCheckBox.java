/*
 * Tri-state check box that stores its state in the armed, pressed and selected flags of the
 * wrapped Swing button model. Unchecked has all three off, checked is selected only, and grey is
 * armed and pressed but not selected. A mouse press or the keyboard "pressed" action both call
 * nextState, which cycles unchecked, checked, grey, back to unchecked. The adapter ignores outside
 * setArmed calls and the class drops listeners passed to addMouseListener. Because of this, the
 * look-and-feel's own press and release handling cannot change the state.
 */
package pelvino;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.ActionMapUIResource;

/**
 * A tri-state JCheckBox.
 *
 */
public class TreeCheckBox extends JCheckBox
{
	/**
	 * Instances are only made inside the check box, and states are compared by identity, never by
	 * value.
	 */
	static final long serialVersionUID=0;
	public static class CheckBoxState
	{
		private CheckBoxState() {}
	}

	/**
	 * The checked and unchecked objects are per instance, so only this check box's own objects
	 * match in setState. Any other object, including another box's STATE_CHECKED, falls through to
	 * grey.
	 */
	public final CheckBoxState STATE_UNCHECKED=new CheckBoxState();
	public final CheckBoxState STATE_CHECKED=new CheckBoxState();
	/**
	 * Static, so the one-argument constructor can pass it to this(...), which cannot read instance
	 * fields before the superclass runs.
	 */
	public static final CheckBoxState STATE_GREY=new CheckBoxState();

	private final TreeCheckBoxAdapter model;



	public TreeCheckBox(String text, final Icon icon, CheckBoxState initial)
	{
		super(text, icon);
		// Registered through super because this class's addMouseListener discards every listener.
		super.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				// A disabled box ignores clicks entirely, so its state stays as it is.
				if(!isEnabled()) return;
				grabFocus();
				model.nextState();
			}
		});
		// This map replaces the UI's keyboard actions, so space advances the state on press only.
		ActionMap map=new ActionMapUIResource();
		map.put("pressed", new AbstractAction()
		{
			private static final long serialVersionUID=1;

			public void actionPerformed(ActionEvent e)
			{
				grabFocus();
				model.nextState();
			}
		});
		// A null "released" action means the key release does nothing, unlike a normal toggle.
		map.put("released", null);
		SwingUtilities.replaceUIActionMap(this, map);
		// The adapter wraps the model installed by the superclass constructor and must exist
		// before setState, which goes through it.
		model=new TreeCheckBoxAdapter(getModel());
		setModel(model);
		setState(initial);
	}

	public TreeCheckBox(String text, CheckBoxState initial)
	{
		this(text, null, initial);
	}

	public TreeCheckBox(String text)
	{
		this(text, STATE_GREY);
	}

	public TreeCheckBox()
	{
		this(null);
	}

	/**
	 * Empty on purpose: look-and-feel and caller listeners are dropped, leaving only the press
	 * handler registered above.
	 */
	public void addMouseListener(MouseListener l) { }

	public void setState(CheckBoxState state)
	{
		model.setState(state);
	}

	public CheckBoxState getState()
	{
		return model.getState();
	}

	public void setSelected(boolean b)
	{
		if(b) setState(STATE_CHECKED);
		else setState(STATE_UNCHECKED);
	}

	/**
	 * Forwards every ButtonModel call to the original model, except setArmed, which is a no-op.
	 * Only setState can set the armed flag, by going straight to _buttonModel.
	 */
	private class TreeCheckBoxAdapter implements ButtonModel
	{
		private final ButtonModel _buttonModel;

		private TreeCheckBoxAdapter(ButtonModel buttonModel)
		{
			_buttonModel=buttonModel;
		}

		/**
		 * Disarming before releasing press matters for checked and unchecked. In Swing's toggle
		 * model, releasing while armed flips selection and fires an action.
		 */
		private void setState(CheckBoxState state)
		{
			if(state==STATE_UNCHECKED)
			{
				_buttonModel.setArmed(false);
				setPressed(false);
				setSelected(false);
			}
			else if(state==STATE_CHECKED)
			{
				_buttonModel.setArmed(false);
				setPressed(false);
				setSelected(true);
			}
			else // STATE_GREY
			{
				// Grey sets armed and pressed together, and sets no release, so the toggle model
				// flips nothing.
				_buttonModel.setArmed(true);
				setPressed(true);
				setSelected(false);
			}
		}

		/**
		 * Selected and armed together matches neither test and reads as unchecked.
		 */
		private CheckBoxState getState()
		{
			if(isSelected() && !isArmed()) return STATE_CHECKED;
			else if(!isSelected() && isArmed()) return STATE_GREY;
			return STATE_UNCHECKED;
		}

		/**
		 * For example, a grey box (armed, not selected) goes to unchecked, and the next press
		 * makes it checked.
		 */
		private void nextState()
		{
			CheckBoxState current=getState();
			if(current==STATE_UNCHECKED) setState(STATE_CHECKED);
			else if(current==STATE_CHECKED) setState(STATE_GREY);
			else if(current==STATE_GREY) setState(STATE_UNCHECKED);
		}

		public void setArmed(boolean b) {}

		/**
		 * Also turns keyboard focus on or off for the check box along with the model.
		 */
		public void setEnabled(boolean b)
		{
			setFocusable(b);
			_buttonModel.setEnabled(b);
		}

		public boolean isArmed()
		{
			return _buttonModel.isArmed();
		}

		public boolean isSelected()
		{
			return _buttonModel.isSelected();
		}

		public boolean isEnabled()
		{
			return _buttonModel.isEnabled();
		}

		public boolean isPressed()
		{
			return _buttonModel.isPressed();
		}

		public boolean isRollover()
		{
			return _buttonModel.isRollover();
		}

		public int getMnemonic()
		{
			return _buttonModel.getMnemonic();
		}

		public String getActionCommand()
		{
			return _buttonModel.getActionCommand();
		}

		public Object[] getSelectedObjects()
		{
			return _buttonModel.getSelectedObjects();
		}

		public void setSelected(boolean b)
		{
			_buttonModel.setSelected(b);
		}

		public void setPressed(boolean b)
		{
			_buttonModel.setPressed(b);
		}

		public void setRollover(boolean b)
		{
			_buttonModel.setRollover(b);
		}

		public void setMnemonic(int key)
		{
			_buttonModel.setMnemonic(key);
		}

		public void setActionCommand(String s)
		{
			_buttonModel.setActionCommand(s);
		}

		public void setGroup(ButtonGroup group)
		{
			_buttonModel.setGroup(group);
		}

		public void addActionListener(ActionListener l)
		{
			_buttonModel.addActionListener(l);
		}

		public void removeActionListener(ActionListener l)
		{
			_buttonModel.removeActionListener(l);
		}

		public void addItemListener(ItemListener l)
		{
			_buttonModel.addItemListener(l);
		}

		public void removeItemListener(ItemListener l)
		{
			_buttonModel.removeItemListener(l);
		}

		public void addChangeListener(ChangeListener l)
		{
			_buttonModel.addChangeListener(l);
		}

		public void removeChangeListener(ChangeListener l)
		{
			_buttonModel.removeChangeListener(l);
		}
	}
}
