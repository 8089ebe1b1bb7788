/*
 * Worker thread that hands QueuedMessage objects to a Callback in order of their due time. enqueue
 * inserts each message into a singly linked list sorted by due time and wakes the thread. run
 * repeatedly takes the head through nextMessage, which waits until that message is due, and then
 * calls the callback outside the lock with busy set. quit stops new messages and wakes the thread,
 * which exits its loop and discards whatever is still queued. The list is changed only while
 * holding the object's monitor.
 */
package com.zenrilin.recorder;

public class MessageQueueThread extends Thread {

	public interface Callback {
		void handleMessage(QueuedMessage message);
	}

	private static class MessageNode {
		/**
		 * Each node holds one message, its absolute due time in milliseconds, and a link to the
		 * node due next.
		 */
		QueuedMessage message;
		long whenTime;
		MessageNode next;
	}

	private MessageNode head;
	private Callback callback;
	private volatile boolean quitting;
	/**
	 * Priority value applied with android.os.Process.setThreadPriority when run starts. That call
	 * affects the calling thread, which is why it is made inside run.
	 */
	private int priority;
	/**
	 * True only while the callback handles a message. It is volatile so that isBusy sees it from
	 * other threads.
	 */
	private volatile boolean busy;

	public MessageQueueThread(String name, int priority, Callback callback) {
		super(name);

		this.priority = priority;
		this.callback = callback;
		this.head = null;
		this.busy = false;
		this.quitting = false;
	}

	private synchronized void clearQueue() {
		MessageNode node = head;
		while (node != null) {
			MessageNode nextNode = node.next;
			node.next = null;
			node = nextNode;
		}

		head = null;
	}

	@SuppressWarnings("unused")
	private void dumpQueue() {
		MessageNode node = head;
		int i = 0;
		do {
			if (node != null) {
				AppUtils.logMessage(i + ", " + node.message.what + ", "
						+ node.message.arg1
						+ ", " + node.message.arg2 + ", " + node.whenTime);
				node = node.next;
			} else {
				break;
			}
			++i;
		} while (true);
	}

	/**
	 * Blocks until the head message is due or quit is called, and returns null only when quitting.
	 * For example, if the head is due at 1000 and it is now 940, the thread waits 60 ms and then
	 * checks again, because an earlier message may have been enqueued meanwhile.
	 */
	private synchronized QueuedMessage nextMessage() {
		QueuedMessage message = null;
		while (!quitting) {
			try {
				if (head == null) {
					wait();
					continue;
				}

				long now = System.currentTimeMillis();
				long when = head.whenTime;
				if (now >= when) {
					message = head.message;
					head = head.next;
					break;
				}

				now = when - System.currentTimeMillis();
				// wait(0) would block until the next notify
				if (now > 0) {
					wait(now);
				}
			} catch (Exception ex) {
				// An interrupt or any other exception simply restarts the loop.
				continue;
			}
		}
		return message;
	}

	public synchronized boolean enqueue(QueuedMessage message, long delay) {
		if (quitting) {
			return false;
		}

		MessageNode node = new MessageNode();
		node.message = message;
		// The delay counts in milliseconds from now, so zero or a negative delay makes the message
		// due immediately.
		long whenTime = System.currentTimeMillis() + delay;
		node.whenTime = whenTime;

		// The queue is kept sorted by delivery time
		MessageNode parent = head;
		// The comparison is strict, so a message goes after any existing entries with the same due
		// time. For example, A and B both due at 100 keep the order A, B.
		if (parent == null || whenTime < parent.whenTime) {
			node.next = parent;
			head = node;
		} else {
			MessageNode childNode;
			do {
				childNode = parent.next;
				if (childNode == null || whenTime < childNode.whenTime) {
					break;
				}
				parent = childNode;
			} while (true);

			node.next = childNode;
			parent.next = node;
		}

		// Wakes nextMessage so it can re-evaluate the head and its wait time.
		notifyAll();
		return true;
	}

	public synchronized boolean hasMessages(int what) {
		return hasMessagesWithObject(what, null);
	}

	/**
	 * A null object matches any obj. Otherwise the obj must be the same instance, compared with
	 * ==, not equals.
	 */
	public synchronized boolean hasMessagesWithObject(int what, Object object) {
		boolean result = false;
		MessageNode node = head;
		while (node != null) {
			QueuedMessage message = node.message;
			if (message.what == what) {
				if (object == null || message.obj == object) {
					result = true;
					break;
				}
			}
			node = node.next;
		}
		return result;
	}

	public boolean isBusy() {
		return busy;
	}

	public boolean isQuitting() {
		return quitting;
	}

	/**
	 * After this call, enqueue returns false. A message already being handled finishes, and the
	 * rest are cleared once run leaves its loop.
	 */
	public synchronized void quit() {
		quitting = true;
		notifyAll();
	}

	public synchronized void removeMessages(int what) {
		removeMessagesWithObject(what, null);
	}

	/**
	 * parentNode does not advance past a removed node, so consecutive matches are unlinked
	 * correctly.
	 */
	public synchronized void removeMessagesWithObject(int what, Object object) {
		MessageNode parentNode = null;
		MessageNode node = head;

		while (node != null) {
			QueuedMessage message = node.message;
			if (message.what == what) {
				if (object == null || message.obj == object) {
					if (parentNode == null) {
						head = node.next;
					} else {
						parentNode.next = node.next;
					}
					node = node.next;
					continue;
				}
			}

			parentNode = node;
			node = node.next;
		}
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(priority);

		while (!quitting) {
			QueuedMessage message = nextMessage();
			if (message != null) {
				busy = true;
				callback.handleMessage(message);
				busy = false;
			}
		}
		clearQueue();
	}
}
