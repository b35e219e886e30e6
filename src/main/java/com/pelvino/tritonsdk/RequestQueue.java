/*
 * Runs one background dispatcher thread that takes RequestTasks from a pending list and runs each
 * on its own executor thread, at most five at a time, counted by activeCount. Tasks that share a
 * non-null serialKey run one at a time: the key stays in busyKeys from dispatch until execute
 * finishes, and tasks with a busy key are skipped. The pending list serves as the lock and
 * wait/notify monitor for both pending and busyKeys; enqueue and each finishing executor notify
 * it. Results reach the CallListener through onCallStatus, including failures and exhausted
 * retries.
 */
package com.pelvino.tritonsdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

class RequestQueue extends Thread {
	private static final String TAG = RequestQueue.class.getSimpleName();

	private static RequestQueue instance = null;

	private CallListener listener;

	private boolean stopped = false;

	private final List<RequestTask> pending = new ArrayList<>();

	private final List<String> inFlightIds = new ArrayList<>();

	private final boolean ignored;

	private int activeCount;

	private RequestTask currentRequest = new RequestTask("", RequestType.None, HttpMethods.HttpMethod.GET, "");

	private final List<String> busyKeys = new ArrayList<>();

	private RequestQueue() {
		ignored = true;
		activeCount = 0;
	}

	/**
	 * Create an instance of RequestQueue if it is not running.
	 */
	public static void ensureStarted() {
		// A dispatcher whose run has ended, e.g. after an exception, is dropped and replaced by a
		// freshly started one.
		if (instance != null) {
			if (!instance.isAlive()) {
				instance = null;
			}
		}

		if (instance == null) {
			instance = new RequestQueue();
			instance.start();
		}
	}

	/**
	 * Gets the singleton RequestQueue if it is running. Otherwise may return
	 * null.
	 *
	 * @return instance of RequestQueue.
	 */
	public static RequestQueue getInstance() {
		// Null until ensureStarted has run.
		return instance;
	}

	private void execute(RequestTask reqData) {
		reqData.startTime = System.currentTimeMillis();
		final RequestTask exactReq = new RequestTask(reqData);
		exactReq.startTime = reqData.startTime;

		currentRequest = exactReq;

		// connectRetries limits attempts that get no response; responseRetries limits attempts
		// answered outside 200-399.
		int orTries = reqData.connectRetries;
		int remainingTries = reqData.responseRetries;

		boolean sucess = false;
		BaseHttpRequest httpRequest = null;

		while (!stopped) {
			// A new request object is made on each attempt, HTTPS or plain according to the
			// scheme, ignoring case.
			httpRequest = reqData.target.toLowerCase().startsWith("https://") ? new SecureHttpRequest()
					: new PlainHttpRequest();

			httpRequest.setCallback(listener);
			if (!TextUtils.isEmpty(reqData.body)) {
				httpRequest.appendBody(reqData.body);
			}

			sucess = httpRequest.handleRequest(reqData);

			reqData.duration = System.currentTimeMillis() - reqData.startTime;

			if (sucess) {
				if (httpRequest.getResponseCode() >= 200 && httpRequest.getResponseCode() < 400) {
					// Keep the response when it is to be parsed.
					if (reqData.parseResponse) {
						reqData.responseData = httpRequest.getResponseBody();
					}

					break;
				}
				else {
					// The counter is decremented before the test, so responseRetries 3 allows
					// three attempts (2, 1, then 0 stops) and 0 or 1 allows one. While other tasks
					// are waiting, retries stop after 10 seconds here and after 5 seconds in the
					// connect branch.
					if ((pending.size() != 0 && reqData.duration > 10000)
							|| --remainingTries < 1) {
						break;
					}
				}
			}
			else {
				if ((pending.size() != 0 && reqData.duration > 5000)
						|| --orTries < 1) {
					break;
				}
			}
		}

		if (listener != null) {
			// httpRequest is null only if the loop never ran because the queue was stopped.
			if (httpRequest != null) {
				listener.onCallStatus(reqData, sucess, httpRequest.getResponseCode(),
						httpRequest.getStatusMessage(), httpRequest.getResponseBody());
			}
			else {
				listener.onCallStatus(reqData, false, -1, "",
						"");
			}
		}

		// The key is released under the pending lock; the executor's later notify lets the
		// dispatcher pick the next task with this key.
		if (reqData.serialKey != null) {
			synchronized (pending) {
				busyKeys.remove(reqData.serialKey);
			}
		}
	}

	private boolean hasCapacity() {
		return (5 > activeCount);
	}

	public void setListener(CallListener listener) {
		this.listener = listener;
	}

	public boolean enqueue(RequestTask reqData) {
		// Tasks flagged invalid by RequestBuilder are rejected outright.
		if (reqData.invalid) {
			return false;
		}

		synchronized (pending) {
			// A GET_ALL_CONTACTS or SYNC_ALL_CONTACTS is refused while one of the same type is
			// still pending; one already running does not block it.
			for (RequestTask req : pending) {
				if (req.owner == reqData.owner) {
					switch (req.owner) {
					case GET_ALL_CONTACTS:
					case SYNC_ALL_CONTACTS:
						return false;
					default:
						break;
					}
				}
			}

			pending.add(reqData);
			pending.notify();
		}

		return true;
	}

	@Override
	public void run() {

		try {
			BaseHttpRequest.setCookiesEnabled(true);
			RequestTask current = null;

			while (!stopped) {
				synchronized (pending) {
					// The dispatcher sleeps when nothing is pending, when five executors are
					// active, or when every pending task's key is busy.
					if (pending.size() == 0) {
						pending.wait();
						continue;
					} else if (hasCapacity()) {
						final int count = pending.size();
						final RequestTask firstElement = pending.get(0);
						boolean anyToBeScheduled = false;

						current = firstElement;

						// Check busy keys
						if (busyKeys.size() != 0) {
							// Takes the first task whose key is null or not busy and marks its key
							// busy; e.g. with k1 busy, [A(k1), B(k1), C(null)] skips A and B and
							// takes C.
							for (int i = 0; i < pending.size(); i++) {
								final RequestTask data = pending.get(i);
								final String key = data.serialKey;

								if (key != null) {
									if (busyKeys.contains(key)) {
										continue;
									}
									else {
										busyKeys.add(key);
										anyToBeScheduled = true;
									}

									current = pending.remove(i);
									break;
								}
								else {
									current = pending.remove(i);
									anyToBeScheduled = true;
									break;
								}
							}

							if (!anyToBeScheduled) {
								pending.wait();
								continue;
							}
						}
						else {
							// With no busy keys the head is taken and its key, if any, is marked
							// busy.
							final String key = current.serialKey;

							if (key != null) {
								busyKeys.add(key);
							}

							pending.remove(0);
						}
					}
					else {
						pending.wait();
						continue;
					}
				}

				if (current == null) {
					continue;
				}

				// Expired requests fail without being sent.
				if (current.isExpired()) {
					if (listener != null) {
						listener.onCallStatus(current, false, -1, "", "");
					}
					current = null;
					continue;
				}

				// Raised here and lowered by the executor after execute returns.
				activeCount++;
				
				synchronized (inFlightIds) {
					String two = activeCount > 1 ? "" + inFlightIds : "";
					inFlightIds.add(current.id);
				}
				
				final RequestExecutor reqExec = new RequestExecutor(current);
				reqExec.start();
				current = null;
			}
		} catch (Exception ex) {

		}
	}

	private class RequestExecutor extends Thread {
		RequestTask request;

		private RequestExecutor(RequestTask request) {
			this.request = request;
		}

		@Override
		public void run() {
			execute(request);
			
			synchronized (inFlightIds) {
				inFlightIds.remove(request.id);
			}
			
			activeCount--;

			// This notify wakes the dispatcher if it is waiting on capacity or busy keys.
			synchronized (pending) {
				pending.notify();
			}
		}
	}
}
