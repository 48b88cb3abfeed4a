/*
 * Builds the status tab: a navigation panel above a scrollable status panel, whose concrete kind
 * is chosen from the data manager's system type. It also tracks the cursor time and the user's
 * access level for both panels. fireCursorTimeChanged passes a cursor change to a registered
 * manager if there is one, or else straight to cursorTimeChanged, which stores the time and hands
 * it to the navigation and status panels. A successful login raises the user level and starts a
 * one-shot timer. Logout, or that timer firing, sets the level back to USER and reloads the status
 * panel.
 */
package ch.bruker.jac.servicegui.status;

import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.server.corba.ifc.jacCommon.JacIoError;
import ch.bruker.jac.servicegui.CursorTimeChanger;
import ch.bruker.jac.servicegui.CursorTimeListener;
import ch.bruker.jac.servicegui.DataManager;
import ch.bruker.jac.servicegui.SGUtils;
import ch.bruker.util.JOptionPaneTB;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Timer;

public class StatusTab extends JPanel implements CursorTimeChanger, CursorTimeListener {
	private static final long serialVersionUID = 3865103346642726180L;

	// 11 h 59 min 55 s
	private static final int AUTO_LOGOUT_DURATION = 43195000;
	
	/**
	 * Once set, this listener receives cursor changes in place of this tab; while it is null, the
	 * tab applies them itself.
	 */
	private CursorTimeListener cursorTimeManager;
	
	private Date cursorTime;

	private NavigationPanel navigationPanel;

	private StatusPanel statusPanel;
	
	protected DataManager dataManager;
	
	private JacPublicDefinitions.UserLevel userLevel = JacPublicDefinitions.UserLevel.USER;

	private Timer autoLogoutTimer;

	public StatusTab(DataManager dataManager) {
		// The timer is created before reload runs, so it exists before any login can restart it;
		// Swing timers call their listener on the event dispatch thread.
		autoLogoutTimer = new Timer(AUTO_LOGOUT_DURATION, 
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						autoLogout();
					}
				});
		
		this.dataManager = dataManager;
		
		// One-shot, so the level drops once per login; restart in loginProcedure resets the
		// countdown on every later login.
		autoLogoutTimer.setRepeats(false);
		
		reload();
	}
	
	/**
	 * Resets the level to USER and replaces both child panels with new ones, so a raised level
	 * does not survive a reload.
	 */
	public void reload() {
		userLevel = JacPublicDefinitions.UserLevel.USER;
		
		// Instantiate the correct status panel
		switch (dataManager.getSystemType()) {
			case PCU:
				statusPanel = new PcuStatusPanel(this);
				
				break;
			case CMU_RS:
				statusPanel = new CmuRsStatusPanel(this);
				
				break;
			case CMU_BNL:
				statusPanel = new CmuBnlStatusPanel(this);
				
				break;
			case CMU_RZ:
				statusPanel = new CmuRzStatusPanel(this);
				
				break;
			case LEVELSENSOR:
				statusPanel = new LevelsensorStatusPanel(this);
				
				break;
			case ALPHA:
				statusPanel = new AlphaStatusPanel(this);
				
				break;
			default:
				statusPanel = new StatusPanel(this);
		}
		
		navigationPanel = new NavigationPanel(this);

		setLayout(new GridBagLayout());
		// removeAll drops the panels of an earlier reload, so the grid holds exactly the
		// navigation row and the scroll row.
		removeAll();
		// Row 0 has weighty 0 and keeps its preferred height; row 1 has weighty 1 and takes all
		// extra vertical space.
		add(navigationPanel, 
				new GridBagConstraints(0, 0, 1, 1, 1, 0, 
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 10, 10));	
		
		// Put the status panel in a scrollpane
		JScrollPane statusScrollPane = new JScrollPane(statusPanel,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		add(statusScrollPane, 
		 		new GridBagConstraints(0, 1, 1, 1, 1, 1,  
		 				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
		 				new Insets(0, 0, 0, 0), 10, 10));
	}
	
	public JacPublicDefinitions.UserLevel getCurrentUserLevel() {
		return userLevel;
	}
	
	public Date getCursorTime() {
		return cursorTime;
	}
	
	@Override
	public void registerCursorTimeManager(CursorTimeListener cursorTimeManager) {
		this.cursorTimeManager = cursorTimeManager;
	}
	
	/**
	 * With no manager registered, the change is applied here at once; with one, this tab is
	 * updated only if the manager calls cursorTimeChanged back.
	 */
	void fireCursorTimeChanged(Date newCursorTime) {
		if (cursorTimeManager != null)
			cursorTimeManager.cursorTimeChanged(newCursorTime);
		else
			cursorTimeChanged(newCursorTime);
	}
	
	@Override
	public void cursorTimeChanged(Date newCursorTime) {
		cursorTime = newCursorTime;
		
		// The constructor runs reload before anything else, so both panels exist by the time this
		// is called.
		navigationPanel.setCursorTime(newCursorTime);
		
		statusPanel.updateParams(newCursorTime);
	}
	
	@Override
	public void timeWindowChanged(Date newStartTime, Date newEndTime) {}

	protected void loginProcedure(JacPublicDefinitions.UserLevel requestedUserLevel) {
		String[] usrPw = JOptionPaneTB.showPasswordDialog(
				this, SGUtils.PROGRAM_ICONS); 
		
		// A null result returns without touching the level and without showing an error.
		if (usrPw == null)
			return;

		boolean error = false;
		
		try {
			// A false result and a JacIoError both end in the same error dialog and leave the user
			// level unchanged.
			if (dataManager.login(usrPw[0], usrPw[1], requestedUserLevel)) {
				userLevel = requestedUserLevel;
				
				// restart rather than start, so a countdown left running from an earlier login
				// starts again from the full period.
				autoLogoutTimer.restart();
	
				statusPanel.reload();
			} else
				error = true;
		} catch (JacIoError jioe) {
			error = true;
		}
		
		if (error) {
			String msg = "Could not login with this user name and password.";
			JOptionPane.showMessageDialog(this, msg, "Error", 
					JOptionPane.ERROR_MESSAGE);
		}
	}
	
	protected void logoutProcedure() {
		// On failure the level is left as it is, and only an error dialog is shown.
		if (dataManager.logout()) {
			userLevel = JacPublicDefinitions.UserLevel.USER;
			
			statusPanel.reload();
		} else {
			String msg = "Could not logout.";
			JOptionPane.showMessageDialog(this, msg, "Error", 
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Runs when the timer fires. It resets only the local level, updates the navigation labels to
	 * show it, and reloads the status panel.
	 */
	private void autoLogout() {
		userLevel = JacPublicDefinitions.UserLevel.USER;

		navigationPanel.updateLabelsToCurrentUser();
		statusPanel.reload();
	}
}
