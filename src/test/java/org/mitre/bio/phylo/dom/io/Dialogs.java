package org.mitre.bio.phylo.dom.io;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.function.Consumer;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper: answers the modal dialog that the calling thread is about to
 * block in, from a second thread.
 */
public class Dialogs {

	/**
	 * Starts a thread that waits for a showing dialog holding a component of
	 * the given type, then hands that component to action on the event thread.
	 * It waits too until the calling thread blocks in the dialog's modal loop: a
	 * dialog closed before that loop begins leaves the caller waiting for good.
	 */
	public static <T extends Component> void answer(Class<T> type, Consumer<T> action) {
		// The caller is captured here because inside the new thread, currentThread is the helper.
		final Thread caller = Thread.currentThread();
		Thread thread = new Thread(() -> {
			try {
				T component;
				// A WaitDispatchSupport frame on the caller's stack means it is blocked in the
				// dialog's modal loop.
				while ((component = findShowing(type)) == null || !inModalLoop(caller)) {
					Thread.sleep(50);
				}
				final T found = component;
				// The component is touched only on the event thread, and this thread waits until
				// the action has run.
				SwingUtilities.invokeAndWait(() -> action.accept(found));
			} catch (Exception e) {
				// This ends the helper thread only; the waiting caller does not receive it.
				throw new IllegalStateException(e);
			}
		});
		// The thread is a daemon so that a dialog that never shows does not keep the JVM running.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Closes the next message dialog, such as an error, once it shows.
	 *
	 * @return holder whose element is then the dialog's title
	 */
	public static String[] closeMessage() {
		// An array is used because the lambda cannot assign a local. It is filled on the event
		// thread, so it can be read once the dialog has closed.
		final String[] title = new String[1];
		answer(JOptionPane.class, pane -> {
			title[0] = ((Dialog)SwingUtilities.getWindowAncestor(pane)).getTitle();
			// Setting the value makes the option pane's dialog close.
			pane.setValue(JOptionPane.OK_OPTION);
		});
		return title;
	}

	private static boolean inModalLoop(Thread thread) {
		StackTraceElement[] stack = thread.getStackTrace();
		for (int i = 0; i < stack.length; i++) {
			if (stack[i].getClassName().equals("java.awt.WaitDispatchSupport")) {
				return true;
			}
		}
		return false;
	}

	private static <T extends Component> T findShowing(Class<T> type) {
		Window[] windows = Window.getWindows();
		for (int i = 0; i < windows.length; i++) {
			// Only showing dialogs are searched, not frames.
			if (windows[i] instanceof Dialog && windows[i].isShowing()) {
				T found = find(windows[i], type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * The search is depth-first and returns the first match in component order.
	 */
	private static <T extends Component> T find(Container container, Class<T> type) {
		Component[] children = container.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (type.isInstance(children[i])) {
				return type.cast(children[i]);
			}
			if (children[i] instanceof Container) {
				T found = find((Container)children[i], type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
