/*
 * Shows one of three UIView fields, chosen by the tab's current user level, inside a scroll pane,
 * and forwards time-based value updates to it. Subclasses fill the view fields, then reload()
 * selects and lays out the chosen view and, if the tab has a cursor time, updates its values at
 * once.
 */
package ch.bruker.jac.servicegui.status;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Date;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class StatusPanel extends JPanel {
	private static final long serialVersionUID = -7038802976236038597L;
	
	protected UIView userView;
	protected UIView serviceView;
	protected UIView developerView;
	
	private UIView view;
	
	private final StatusTab statusTab;
	
	public StatusPanel(StatusTab statusTab) {
		this.userView = new UIView();
		this.serviceView = new UIView();
		this.developerView = new UIView();
		// Starts on the user view; the choice is redone only in reload().
		this.view = userView;
		this.statusTab = statusTab;
	}
	
	public void reload(){
		this.setLayout(new GridBagLayout());
		
		//switch displayed view
		switch (statusTab.getCurrentUserLevel()) {
		case SERVICE:
			view = serviceView;
			break;
		case DEVELOPER:
			view = developerView;
			break;		
		case USER:
		default:
			view = userView;
			break;
		}
		
		// Clears the previous scroll pane so that repeated reloads do not stack copies.
		this.removeAll();
		
		JPanel box = new JPanel(new GridBagLayout());

		//adding the main content
		box.add(view,
			new GridBagConstraints(0, 0, 1, 1, 0, 0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
					new Insets(0,0,0,0), 0, 0)
		);
		//filling up the rest with glue
		box.add(Box.createGlue(),
			new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
					new Insets(0,0,0,0), 0, 0)
		);
		
		
		JScrollPane scrollPane = new JScrollPane(box, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setBorder(null);	
	
		this.add(scrollPane,
			new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
					new Insets(5,5,5,5), 0, 0)
		);
		

		
		// A null cursor time skips the initial value update.
		Date cursorTime = statusTab.getCursorTime();
		if (cursorTime != null)
			updateParams(cursorTime);
	}
	
	/**
	 * Refreshes only the view picked by the last reload(), then revalidates so that size changes
	 * are laid out again.
	 */
	public void updateParams(Date time){
		view.updateParams(time);
		revalidate();
	}
}
