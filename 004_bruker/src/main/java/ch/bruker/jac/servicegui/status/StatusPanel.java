/*
 * Shows one UIView inside a scroll pane and keeps it current from Guava event-bus messages. reload
 * picks the view for the current user level and alternate flag, clears the panel, and binds and
 * populates the view once. It then adds the view and refreshes its labels, active state and
 * values. A subclass such as MmsBmpc3StatusPanel fills the view fields. The handlers act on
 * whichever view was last selected, and each of them does nothing while the tab is inactive.
 */
package ch.bruker.jac.servicegui.status;

import ch.bruker.jac.config.JacPublicDefinitions.UserLevel;
import ch.bruker.jac.servicegui.GuiMode;
import ch.bruker.jac.servicegui.data.CacheUpdate;
import ch.bruker.jac.servicegui.data.Header;
import ch.bruker.jac.servicegui.status.ui.UIView;

import com.google.common.eventbus.Subscribe;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.joda.time.DateTime;

public class StatusPanel extends JPanel {

	final StatusTab statusTab;
	/**
	 * Records whether the last selectView used the underscore views; handleCursorUpdate compares
	 * it with useAlternate to detect a switch and reload.
	 */
	private boolean usingAlternate = false;

	UIView userView;
	UIView serviceView;
	UIView developerView;
	UIView userView_;
	UIView serviceView_;
	UIView developerView_;

	private UIView view;

	public StatusPanel(StatusTab statusTab) {
		this.statusTab = statusTab;
	}

	public void reload() {
		if (statusTab == null) {
			return;
		}

		selectView();

		// This runnable is queued before doAsync is called, so on the event thread the old
		// contents are removed before the build step below adds the new scroll pane. The build
		// step is queued only after population.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				setLayout(new GridBagLayout());
				removeAll();
				repaint();
			}
		});

		// bind and populate the view off the EDT, then build the UI on the EDT
		statusTab.state.doAsync(new Runnable() {
			@Override
			public void run() {
				try {
					// A view is bound and populated only the first time it is shown; later reloads
					// reuse it as it is.
					if (view.isUnPopulated()) {
						view.bind(statusTab.source, statusTab.state);
						view.populate();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						try {
							final JPanel panel = new JPanel(new GridBagLayout());
							panel.add(view, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
									GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
							panel.add(Box.createGlue(), new GridBagConstraints(1, 1, 1, 1, 1, 1,
									GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

							final JScrollPane scrollPane = new JScrollPane(panel,
									JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
							scrollPane.getVerticalScrollBar().setUnitIncrement(30);
							scrollPane.getHorizontalScrollBar().setUnitIncrement(30);

							add(scrollPane,
									new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
											new Insets(5, 5, 5, 5), 0, 0)
							);

							view.updateLabels();
							view.updateActive();
							view.updateValues();

							revalidate();
							repaint();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				});
			}
		});
	}

	/**
	 * Any user level outside the three cases leaves view as it was.
	 */
	private void selectView() {
		usingAlternate = useAlternate();

		if (!usingAlternate) {
			switch (statusTab.state.getUserLevel()) {
			case USER:
				view = userView;
				break;
			case SERVICE:
				view = serviceView;
				break;
			case DEVELOPER:
				view = developerView;
				break;
			default:
				break;
			}
		} else {
			switch (statusTab.state.getUserLevel()) {
			case USER:
				view = userView_;
				break;
			case SERVICE:
				view = serviceView_;
				break;
			case DEVELOPER:
				view = developerView_;
				break;
			default:
				break;
			}
		}
	}

	@Subscribe
	public void handleUserLevelUpdate(UserLevel userLevel) {
		if (lazy()) {
			return;
		}

		reload();
	}

	@Subscribe
	public void handleCursorUpdate(DateTime instant) {
		if (lazy()) {
			return;
		}
		if (view.isUnPopulated()) {
			return;
		}

		if (usingAlternate != useAlternate()) {
			reload();
			return;
		}

		view.updateActive();
	}

	@Subscribe
	public void handleHeaderUpdate(Header header) {
		if (lazy()) {
			return;
		}
		view.updateLabels();
	}

	@Subscribe
	public void handleCacheUpdate(CacheUpdate cacheUpdate) {
		if (lazy()) {
			return;
		}
		if (statusTab.state.isMode(GuiMode.TRACKING)) {
			return;
		}
		// Values refresh only outside TRACKING mode and only when the updated span contains the
		// cursor time.
		if (!cacheUpdate.span.contains(statusTab.state.getCursor())) {
			return;
		}

		view.updateValues();
	}

	private boolean lazy() {
		return !statusTab.isActive();
	}

	@Subscribe
	public void handleModeUpdate(GuiMode mode) {
		if (lazy()) {
			return;
		}
		view.updateActive();
	}

	/**
	 * Always false here, so only a subclass that overrides this ever selects the underscore views.
	 */
	boolean useAlternate() {
		return false;
	}

}
