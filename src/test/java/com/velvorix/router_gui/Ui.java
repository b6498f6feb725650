/*
 * Opens RouterGuiExample's window on the event thread and plays its user. It clicks buttons found
 * by their text, right-clicks map points to pick way points, and reads the results. A 50 ms Swing
 * timer answers dialogs owned by the frame: file choosers with answerFile, input prompts with
 * answerInput. Every option pane's message is queued in messages, and tests take them in order
 * with message(). As a RouteListener it keeps the last route, and a log4j appender on the router's
 * logger collects rendered messages in log. Values shared with other threads are volatile or
 * guarded by log's lock.
 */
package com.velvorix.router_gui;

import com.velvorix.RDF_Viewer.MapComponent;
import com.velvorix.RDF_Viewer.RDFViewerComponent;
import com.velvorix.example.RouterGuiExample;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;
import com.velvorix.rdf_psf_lite.router.GuidanceInfo;
import com.velvorix.rdf_psf_lite.router.RouteListener;
import com.velvorix.rdf_psf_lite.router.RouteSegment;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Test helper: opens the example's window and plays its user, answering file choosers, prompts and
 * message boxes as they appear.
 */
class Ui implements RouteListener {
	/**
	 * Filled by the timer on the event thread and drained by the test thread. A box a test never
	 * reads stays queued and shifts every later message() result.
	 */
	final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
	final List<String> log = new ArrayList<>();
	/**
	 * These are volatile because they are written by the test thread or the router's thread and
	 * read by another thread.
	 */
	volatile File answerFile;
	volatile String answerInput;
	volatile RouteSegment[] route;
	final JFrame frame;
	final RDFViewerComponent viewer;
	final Controller router;
	final MapComponent map;
	/**
	 * A javax.swing.Timer fires on the event thread, so answerDialogs can use the Swing components
	 * directly.
	 */
	private final Timer answerer = new Timer(50, e -> answerDialogs());

	static {
		// MouseEvent's class set-up takes the toolkit lock; done on the event thread while a window
		// opens, it can deadlock, so it is done here first.
		MouseEvent.getMouseModifiersText(0);
	}

	Ui() throws Exception {
		// open must run on the event thread because it builds Swing components. The viewer is then
		// taken as the content pane's first component, which is where open adds it, and the Router
		// plug-in is looked up under the name it was registered with.
		frame = onEdt(() -> RouterGuiExample.open(RouterGuiExample.DEFAULT_URL));
		viewer = (RDFViewerComponent) frame.getContentPane().getComponent(0);
		router = (Controller) viewer.getPluginByName("Router");
		map = viewer.getMapComponent();
		router.addRouteListener(this);
		// append runs on whichever thread logs, such as the simulation's thread, while tests read
		// the list through logged; both sides lock log.
		router.logger.addAppender(new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				synchronized (log) {
					log.add(event.getRenderedMessage());
				}
			}

			@Override
			public void close() {
			}

			@Override
			public boolean requiresLayout() {
				return false;
			}
		});
		onEdt(() -> {
			frame.setVisible(true);
			answerer.start();
			return null;
		});
	}

	/**
	 * invokeAndWait runs the callable on the event thread and blocks until it is done. Any
	 * Exception is stored in failure and rethrown on the calling thread, so assertions and errors
	 * reach the test. invokeAndWait throws if it is called from the event thread itself, so onEdt
	 * must not be nested inside itself.
	 */
	static <T> T onEdt(Callable<T> c) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(c.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null)
			throw failure.get();
		return result.get();
	}

	private void answerDialogs() {
		for (Window w : Window.getWindows()) {
			// Window.getWindows also returns windows that are hidden or disposed, so only showing
			// dialogs owned by the frame are handled.
			if (!(w instanceof JDialog) || !w.isShowing() || w.getOwner() != frame)
				continue;
			JFileChooser chooser = find(w, JFileChooser.class, null);
			JOptionPane pane = find(w, JOptionPane.class, null);
			// With answerFile null, any chooser is cancelled, so a test that sets no file gets no
			// file.
			if (chooser != null && answerFile != null) {
				chooser.setSelectedFile(answerFile);
				chooser.approveSelection();
			} else if (chooser != null) {
				chooser.cancelSelection();
			} else if (pane != null) {
				// The message is recorded before the pane is answered. Setting the value is what
				// lets the code that showed the box return, with answerInput as the input for
				// prompts.
				messages.add(String.valueOf(pane.getMessage()));
				if (pane.getWantsInput())
					pane.setInputValue(answerInput);
				pane.setValue(JOptionPane.OK_OPTION);
			}
		}
	}

	/** The first component of the type below c, with the text when text is not null. */
	static <T extends Component> T find(Component c, Class<T> type, String text) {
		// Searches depth first, checking a component before its children, so the first match in
		// component order wins. Only button and label texts are compared, so with a text set,
		// components of other kinds never match.
		if (type.isInstance(c) && (text == null || text.equals(c instanceof AbstractButton ? ((AbstractButton) c).getText()
				: c instanceof JLabel ? ((JLabel) c).getText() : null)))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type, text);
				if (found != null)
					return found;
			}
		return null;
	}

	void click(String buttonText) throws Exception {
		AbstractButton b = find(frame, AbstractButton.class, buttonText);
		onEdt(() -> {
			// doClick runs the action listeners synchronously, so their effects have started
			// before onEdt returns.
			b.doClick();
			return null;
		});
	}

	/** The text field after the label. */
	JTextField field(String label) {
		JLabel l = find(frame, JLabel.class, label);
		// Relies on the layout: the text field must be the label's next sibling in the same
		// parent, and the label text must match exactly, spaces included.
		List<Component> siblings = List.of(l.getParent().getComponents());
		return (JTextField) siblings.get(siblings.indexOf(l) + 1);
	}

	void type(String label, String text) throws Exception {
		onEdt(() -> {
			field(label).setText(text);
			// postActionEvent fires the field's action listeners as Enter would.
			field(label).postActionEvent();
			return null;
		});
	}

	String message() throws InterruptedException {
		// Waits up to 30 s; null means no box appeared, which fails the test.
		String m = messages.poll(30, TimeUnit.SECONDS);
		if (m == null)
			throw new AssertionError("no message box");
		return m;
	}

	/** Waits for the route calculation's closing box. */
	String calculate() throws Exception {
		click("Calculate Route");
		String m = message();
		// Waiting for the calculation thread to end keeps the next step from racing the
		// calculation that just reported.
		idle();
		return m;
	}

	double[] middle(int linkId) throws Exception {
		// The link is searched in the whole-world box. latLonZ holds lat, lon, z per point, so the
		// first two points are averaged and returned as {lon, lat}. For example, points at
		// 48.10/11.50 and 48.12/11.52 give {11.51, 48.11}.
		double[] ll = viewer.getMap().findLinkObjects(linkId, -180, 180, -90, 90).get(0).latLonZ;
		return new double[] {(ll[1] + ll[4]) / 2, (ll[0] + ll[3]) / 2};
	}

	/** Right-clicks the point of the map and picks the menu item. */
	void rightClick(double lon, double lat, String item) throws Exception {
		onEdt(() -> {
			// validate gives the map its size before toScreen converts the point. The press is
			// marked as a popup trigger with button 3, which is what opens the map's popup at that
			// spot.
			frame.validate();
			Point2D p = map.getCurrentMDContext().toScreen(lon, lat);
			map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK,
					(int) Math.round(p.getX()), (int) Math.round(p.getY()), 1, true, MouseEvent.BUTTON3));
			return null;
		});
		pickFromPopup(item);
	}

	/** Picks the item of the popup menu that is open. */
	void pickFromPopup(String item) throws Exception {
		onEdt(() -> {
			// The first element of the selected menu path is the popup that is open. The selection
			// is cleared before the click so that the popup closes.
			JPopupMenu popup = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
			JMenuItem menuItem = find(popup, JMenuItem.class, item);
			MenuSelectionManager.defaultManager().clearSelectedPath();
			menuItem.doClick();
			return null;
		});
	}

	void wayPoints(int... linkIds) throws Exception {
		for (int i = 0; i < linkIds.length; i++) {
			double[] p = middle(linkIds[i]);
			// The first way point uses the start item, which clears the earlier way points, so
			// each call starts a new list.
			rightClick(p[0], p[1], i == 0 ? "Route Start (clears the route)" : "Route Destination or Next Way Point");
		}
	}

	List<Integer> wayPointIds() {
		List<Integer> ids = new ArrayList<>();
		for (MapDisplayObjectRoadLink wp : router.getWayPoints())
			ids.add(wp.linkId);
		return ids;
	}

	/** Link ids of the last route, negative where it is driven towards the reference node. */
	List<Integer> routeIds() {
		List<Integer> ids = new ArrayList<>();
		// Needs a route already received through routeCalculated.
		for (RouteSegment s : route)
			ids.add(s.drivingFromRefNode ? s.linkId : -s.linkId);
		return ids;
	}

	/** Pixels of the colour on the painted map. */
	int pixels(Color color) throws Exception {
		return onEdt(() -> {
			// Paints the map into an off-screen image of its current size, so the count comes from
			// a fresh paint. Only exact RGB matches count, so anti-aliased edge pixels are left
			// out.
			BufferedImage img = new BufferedImage(map.getWidth(), map.getHeight(), BufferedImage.TYPE_INT_RGB);
			map.paint(img.getGraphics());
			int n = 0;
			for (int x = 0; x < img.getWidth(); x++)
				for (int y = 0; y < img.getHeight(); y++)
					if (img.getRGB(x, y) == color.getRGB())
						n++;
			return n;
		});
	}

	boolean logged(String text) {
		synchronized (log) {
			return log.stream().anyMatch(m -> m.contains(text));
		}
	}

	/** Waits until the route calculation thread, if any, has ended. */
	static void idle() throws InterruptedException {
		// Polls every 100 ms, for up to 30 s, until no live thread is named "Route Calculation".
		for (int i = 0; i < 300 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("Route Calculation")); i++)
			Thread.sleep(100);
	}

	void close() throws Exception {
		idle();
		onEdt(() -> {
			// WINDOW_CLOSING runs the example's listener, which shuts down both plug-ins. Every
			// window is then disposed, so dialogs or extra frames a test opened do not stay
			// showing.
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			answerer.stop();
			for (Window w : Window.getWindows())
				w.dispose();
			return null;
		});
	}

	@Override
	public void routeCalculated(RouteSegment[] routeSegments) {
		// Called by the router, possibly from its own thread, which is why route is volatile.
		route = routeSegments;
	}

	@Override
	public void showGuidance(RouteSegment[] routeSegments, int guidanceRouteSegmentIndex, GuidanceInfo guidanceInfo) {
	}

	@Override
	public void hideGuidance(GuidanceInfo guidanceInfo) {
	}
}
