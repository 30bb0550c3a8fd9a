package com.hp.tis.ewo.clienttools.services.request.client.requester;

import com.hp.tis.ewo.clienttools.connectivity.CommunicationException;
import com.hp.tis.ewo.clienttools.services.request.client.cache.Cache;
import com.hp.tis.ewo.clienttools.services.request.client.cache.CacheContents;
import com.hp.tis.ewo.clienttools.services.request.client.cache.DiskCache;
import com.hp.tis.ewo.clienttools.services.request.client.cache.MemoryCache;
import com.hp.tis.ewo.clienttools.services.request.client.cache.Subscriber;
import com.hp.tis.ewo.services.request.RequestEnvelope;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.Buffer;
import org.apache.commons.collections.UnboundedFifoBuffer;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * This is the point of entry to the request service. This class is used by others
 * to get an object of this class to request things from the server. The requests
 * are placed on a queue and handed to worker threads by a separate thread.
 *
 */
public class CachingRequester implements Runnable {
	/**
	 * Message of the IllegalStateException thrown by every entry point once terminate has queued
	 * the quit unit of work.
	 */
	public static final String QUIT_EXCEPTION_MESSAGE = "Quit has already been initiated. Cannot do any more work.";
	/**
	 * Sizes in bytes for the memory level (1 MB) and disk level (10 MB); kept even while the cache
	 * is off so setCacheOn(true) can restore them.
	 */
	private int[] cacheSizes = { 1024*1024, 10*1024*1024 };
	private boolean cacheOn = true;
	private final Cache cache;
	private final Buffer pendingRequestsFifo = new UnboundedFifoBuffer();
	private final List<UnitOfWork> activeRequests = new ArrayList<UnitOfWork>();
	private final Map<Serializable, List<ResponseHandler<?>>> requestToCallbacks = new HashMap<Serializable, List<ResponseHandler<?>>>();
	private final Thread requestQueueManager;
	private boolean shutdown = false;
	private final GenericObjectPool genericObjectPool;
	private boolean quitInitiated = false;
	/**
	 * Single shared requester; created lazily by getInstance and never replaced.
	 */
	private static CachingRequester INSTANCE = null;
	private List<RequestServiceDebugInfoSubscriber> requestServiceDebugInfoSubscribers = new ArrayList<RequestServiceDebugInfoSubscriber>(0);

	/**
	 * Gets an instance of the requester.
	 */
	public synchronized static CachingRequester getInstance(String applicationName) {
		// A null application name never creates the instance, so the first call must pass a name;
		// later calls may pass anything, including null, and get the same instance.
		if (INSTANCE == null) {
			if (applicationName != null) {
				INSTANCE = new CachingRequester(applicationName);
			}
		}
		return INSTANCE;
	}

	// Help Desk counters
	private int cacheHitCount = 0;
	private int cacheMissCount = 0;
	private int requestCount = 0;

	// Notified when the quit unit of work has been processed
	private final Object waitOnTerminate = new Object();

	/**
	 * The memory cache falls through to the disk cache, so both levels are sized and erased
	 * together. The queue manager thread is not a daemon, so the JVM keeps running until terminate
	 * stops it.
	 */
	private CachingRequester(String applicationName) {
		DiskCache level2Cache = new DiskCache("2nd Disk", false, null, applicationName);
		this.cache = new MemoryCache("1st RAM", true, level2Cache);
		this.requestQueueManager = new Thread(this,"EWA net - RequestQueueManager");
		this.requestQueueManager.setDaemon(false);
		this.requestQueueManager.start();
		// The pool starts with one worker; it grows to the requested size only after the first
		// successful response.
		this.genericObjectPool = new GenericObjectPool(new WorkerThreadFactory(), 1);
	}

	public synchronized <T extends Serializable> void request(final String url,
			final List<RequestEnvelope<?>> requests, final ResponseHandler<T> responseHandler, final boolean orderedCallbacks) {

		checkQuitInitiated();

		// Counts every envelope in the batch, so requestCount equals hits plus misses.
		incrementNumberOfRequests(requests.size());
		
		if (orderedCallbacks)
			bulkGetWithOrderedCallbacks(url, requests, responseHandler);
		else
			bulkGetWithNonOrderedCallbacks(url, requests, responseHandler);
	}

	/*
	 * This method returns the objects in the order they become available.
	 */
	private synchronized <T extends Serializable> void bulkGetWithNonOrderedCallbacks(final String url,
			final List<RequestEnvelope<?>> requests, final ResponseHandler<T> responseHandler) {
		List<RequestEnvelope> cacheMisses = null;
		final int requestsSize = requests.size();
		
		// Go through each request
		for (int i = 0; i < requestsSize; i++) {
			RequestEnvelope request = requests.get(i);
			// Try getting it from the cache
			boolean success = processFromCache(request, responseHandler);

			// A miss is remembered here but not yet registered, so all cache hits are delivered
			// before any network work is queued.
			if (!success) {
				incrementCacheMissCount();
				if (cacheMisses == null) {
					cacheMisses = new ArrayList<RequestEnvelope>();
				}
				cacheMisses.add(request);
			}
			else
				incrementCacheHitCount();
		}

		if (cacheMisses == null)
			return;

		List<RequestEnvelope> pendingMisses = null;
		
		// Add the cache misses to the pendingMisses list and add a response handler to each of them
		for (int i = 0; i < cacheMisses.size(); i++) {
			RequestEnvelope cacheMissRequest = cacheMisses.get(i);
			// Only the first caller for a given payload gets network work; later callers for the
			// same payload just add a handler to the pending one.
			boolean requestWasUnknown = addCallback(cacheMissRequest.getPayload(), responseHandler);
			if (requestWasUnknown) {
				if (pendingMisses == null) {
					pendingMisses = new ArrayList<RequestEnvelope>();
				}
				pendingMisses.add(cacheMissRequest);
			}
		}

		// If there are any pending misses, create a work for them preserving the order
		if (pendingMisses != null) {
			UnitOfWork uow = new UnitOfWork(url, pendingMisses);
			addWork(uow, false);
		}
	}

	/*
	 * This method returns the objects in the same order they have been requested.
	 */
	@SuppressWarnings("unchecked")
	private synchronized <T extends Serializable> void bulkGetWithOrderedCallbacks(final String url,
			final List<RequestEnvelope<?>> requests, final ResponseHandler<T> responseHandler) {
		// Counts the leading run of cache hits already delivered; the wrapper handler starts
		// waiting at this index.
		int nextCallbackIndex = 0;
		final int requestsSize = requests.size();
		// Filled with nulls so results.set(i, ...) works for any index; a null slot means "not yet
		// available" (unless its request failed), so a null response value cannot be held back here.
		final List<T> results = new ArrayList<T>(requestsSize);
		// One slot per request so that results can be stored at their index
		for (int i = 0; i < requestsSize; i++) {
			results.add(null);
		}
		
		List<RequestEnvelope> cacheMisses = null;
		
		// Go through each request
		for (int i = 0; i < requestsSize; i++) {
			RequestEnvelope request = requests.get(i);
			// Try getting it from the cache
			T data = (T) getFromCache(request);

			if (data != null) {
				// This was found in the cache
				incrementCacheHitCount();
				if (cacheMisses == null) {
					// There hasn't been a cache miss so far : callback directly with the data found in the cache
					responseHandler.onResponse(request.getPayload(), data);
					nextCallbackIndex++;
				} else {
					// There was at least one cache miss : put the request in the results located at the same index
					// so that it can be returned as soon as previous requests are processed
					results.set(i, data);
				}
			} else {
				incrementCacheMissCount();
				// This wasn't found in the cache
				if (cacheMisses == null) {
					cacheMisses = new ArrayList<RequestEnvelope>();
				}
				cacheMisses.add(request);
			}
		}

		if (cacheMisses == null)	// all requests were found in the cache
			return;

		final int firstMissing = nextCallbackIndex;
		// Wraps the caller's handler to reorder responses. Example: with 4 requests where 0 hits
		// and 1..3 miss, nextCallback starts at 1; if 3 answers first it is stored, and when 1 and
		// then 2 answer, 1, 2 and the stored 3 are delivered in turn.
		final ResponseHandler<T> bulkResponseHandler = new ResponseHandler<T>() {
			private int i;
			private int nextCallback = firstMissing;
			// Payloads whose exception has been passed on; their turn counts as answered.
			private final List<Serializable> failed = new ArrayList<Serializable>();
			
			public void onResponse(Serializable theRequest, T data) {
				// Find the index of the corresponding request
				i = 0;
				while ((i < requestsSize) && !requests.get(i).getPayload().equals(theRequest)) i++;
				// Reached only when a payload not in this batch is answered through this handler.
				if (i == requestsSize) throw new IllegalStateException("Request not found");
				if (i < nextCallback) throw new IllegalStateException("This can't be nextCallback=" + nextCallback + ", i=" + i);
				if (nextCallback == i) {
					// Send the response to the user
					if (!failed.contains(theRequest))
						responseHandler.onResponse(theRequest, data);
					nextCallback++;

					// Check if some of the following requests are also complete
					while (nextCallback < results.size()) {
						T result = results.get(nextCallback);
						if (result == null && !failed.contains(requests.get(nextCallback).getPayload()))
							break;
						else {
							if (result != null)
								responseHandler.onResponse(requests.get(nextCallback).getPayload(), result);
							// The slot is cleared once delivered so it reads as empty again.
							results.set(nextCallback, null);
							nextCallback++;
						}
					}
				} else {
					// Another request answers even before the first answers.
					// Just store the data in the list
					if (results.get(i) != null) throw new IllegalStateException("This can't be. Result already available for i=" + i + ", Value=" + results.get(i));
					results.set(i, data);
				}
			}

			// Exceptions are passed on at once; their turn then counts as answered, so the results
			// stored after them are still delivered in order.
			public void onException(Serializable request, Exception exception) {
				responseHandler.onException(request, exception);
				failed.add(request);
				onResponse(request, null);
			}
		};

		List<RequestEnvelope> pendingMisses = null;
		
		// Add the cache misses to the pendingMisses list and add a response handler to each of them
		for (int i = 0; i < cacheMisses.size(); i++) {
			RequestEnvelope cacheMissRequest = cacheMisses.get(i);
			// Registers the reordering wrapper, not the caller's handler, for every miss of this
			// batch.
			boolean requestWasUnknown = addCallback(cacheMissRequest.getPayload(), bulkResponseHandler);
			if (requestWasUnknown) {
				if (pendingMisses == null) {
					pendingMisses = new ArrayList<RequestEnvelope>();
				}
				pendingMisses.add(cacheMissRequest);
			}
		}

		// If there are any pending misses, create a work for them preserving the order
		if (pendingMisses != null) {
			UnitOfWork uow = new UnitOfWork(url, pendingMisses);
			addWork(uow, false);
		}
	}

	public synchronized <T extends Serializable> void request(final String url, RequestEnvelope request,
			final ResponseHandler<T> responseHandler) {

		checkQuitInitiated();

		incrementNumberOfRequests(1);
		
		// Try to get it from the cache
		boolean success = processFromCache(request, responseHandler);

		if (!success) {
			incrementCacheMissCount();
			
			// add the callback
			boolean requestWasUnknown = addCallback(request.getPayload(), responseHandler);

			// Only a payload with no pending callbacks creates a unit of work, so concurrent
			// identical requests share one fetch.
			if (requestWasUnknown)	// the request is unknown
				addWork(new UnitOfWork(url, request), false); // add the request to the work fifo
		}
		else
			incrementCacheHitCount();
	}

	private synchronized void removeFromActiveRequestsList(UnitOfWork unitOfWork) {
		activeRequests.remove(unitOfWork);
		publishRequestQueueDebugInfo();
	}

	private synchronized List<ResponseHandler<?>> removeFromCallbacks(Serializable request) {
		return requestToCallbacks.remove(request);
	}

	public void run() {
		// This is the task of the Queue Manager. It will look for work to be done in the queue will give that work to a waiting worker thread.
		do {
			// Waits on this object's monitor; addWork and terminate call notify to wake it.
			if (!isWorkWaiting()) {
				try {
					synchronized (this) {
						// Checked again under the monitor, so a notify of addWork or terminate that came
						// after the check above is not missed.
						if (!isWorkWaiting() && !shutdown)
							wait();
					}
				} catch (InterruptedException e) {
					/* Not a major problem */
				}
			} else {
				// borrowObject may block until a worker is free, which limits how many units run
				// at once.
				try {
					// get a RequestWorker
					final RequestWorker worker = (RequestWorker) genericObjectPool.borrowObject();

					// get the next unit of work
					final UnitOfWork unitOfWork = getNextUnitOfWork();

					try {
						// ask the request worker to work out the unit of work
						RequestWorkerCallback workerCallback = new RequestWorkerCallback() {
							// callback for the above unit of work
							private final UnitOfWork localUnitOfWork = unitOfWork;

							public void workFinished(RequestWorker requestWorker) {
								removeFromActiveRequestsList(localUnitOfWork);
								// The quit unit of work wakes terminate, which is waiting on
								// waitOnTerminate.
								if (localUnitOfWork.isQuit()) {
									synchronized (waitOnTerminate) {
										waitOnTerminate.notify();
									}
								}
								try {
									returnWorkerToPool(requestWorker);
								} catch (Exception ignore) {
									/* Unlikely */
								}
							}

							public void onResponse(int i, Serializable request, Serializable data) {
								RequestEnvelope envelope = localUnitOfWork.getRequestEnvelope(i);
								// The result is stored before the callbacks run, so a request made
								// from inside a callback can already hit the cache.
								cacheIfRequired(envelope, data);
								callAllCallbacks(envelope.getPayload(), data);
								localUnitOfWork.setCompleted(i);
								publishRequestQueueDebugInfo();
								publishRequestLogEntry(request, data);
								// The pool is enlarged only after the first success, so earlier
								// units run with a single worker.
								if (!oneSuccessfulRequestFinished) {
									oneSuccessfulRequestFinished = true;
									setWorkerPoolSizeForReal(requestedWorkerPoolSize);
								}
							}

							public void onException(int i, Serializable request, Exception exception) {
								RequestEnvelope envelope = localUnitOfWork.getRequestEnvelope(i);
								// Errors are never cached, so the next request for the same
								// payload goes to the server again.
								callAllCallbacks(envelope.getPayload(), exception);
								localUnitOfWork.setCompleted(i);
								publishRequestQueueDebugInfo();
								publishRequestLogEntry(request, exception);
							}
						};
						// Let the worker do its job
						worker.process(unitOfWork, workerCallback);
					} catch (Exception ignore) {
						/* Ignore an error at this level */
					}
				} catch (Exception ignore2) {
					/* Ignore this */
				}
			}
		} while (shutdown == false);
	}

	private synchronized void returnWorkerToPool(RequestWorker requestWorker) throws Exception {
		genericObjectPool.returnObject(requestWorker);
	}

	/**
	 * New sizes are always recorded but applied only while the cache is on.
	 */
	public synchronized void setMaxCacheSize(int maxMemoryCacheSizeBytes, int maxDiskCacheSizeBytes) {
		cacheSizes[0] = maxMemoryCacheSizeBytes;
		cacheSizes[1] = maxDiskCacheSizeBytes;
		if (cacheOn) {
			cache.setMaxBytes(cacheSizes[0]);
			cache.getNextLevelCache().setMaxBytes(cacheSizes[1]);
		}
	}

	private synchronized boolean isWorkWaiting() {
		return !pendingRequestsFifo.isEmpty();
	}

	private synchronized UnitOfWork getNextUnitOfWork() {
		UnitOfWork unitOfWork = (UnitOfWork) pendingRequestsFifo.remove();
		activeRequests.add(unitOfWork);
		publishRequestQueueDebugInfo();
		return unitOfWork;
	}

	private int requestedWorkerPoolSize = 5; // default to 5 worker threads which will do the work.
	private boolean oneSuccessfulRequestFinished = false;

	/**
	 * Clamped to 1..10; for example 0 becomes 1 and 25 becomes 10.
	 */
	public void setWorkerPoolSize(int size) {
		// A value between 1 and 10 for the maximum number of worker threads is ok
		int poolSize = Math.max((Math.min(size, 10)), 1);
		requestedWorkerPoolSize = poolSize;
		// Before the first success the size is only remembered; the onResponse callback applies it
		// later.
		if (oneSuccessfulRequestFinished == true) {
			setWorkerPoolSizeForReal(poolSize);
		}
	}

	public int getWorkerPoolSize() {
		return requestedWorkerPoolSize;
	}

	/**
	 * Setting maxIdle together with maxActive stops the pool from keeping more idle workers than
	 * allowed.
	 */
	private synchronized void setWorkerPoolSizeForReal(int size) {
		if (genericObjectPool.getMaxActive() != size) {
			genericObjectPool.setMaxActive(size);
			genericObjectPool.setMaxIdle(size);
			// Try to evict the idle worker threads
			try {
				// Lowers the minimum idle time for a moment so evict removes surplus idle workers
				// now, then puts the old value back.
				long time = genericObjectPool.getMinEvictableIdleTimeMillis();
				genericObjectPool.setMinEvictableIdleTimeMillis(1);
				genericObjectPool.evict();
				genericObjectPool.setMinEvictableIdleTimeMillis(time);
			} catch (Exception ignore) {
				/* Ignore */
			}
		}
	}

	/**
	 * Returns true only when this is the first handler for the payload; the payload acts as a map
	 * key, so equals and hashCode define which requests are the same.
	 */
	private synchronized boolean addCallback(Serializable request, ResponseHandler<?> responseHandler) {
		boolean requestWasUnknown = false;
		List<ResponseHandler<?>> callbacks = requestToCallbacks.get(request);
		if (callbacks == null) {
			// the request was not known.
			requestWasUnknown = true;
			callbacks = new ArrayList<ResponseHandler<?>>();
			requestToCallbacks.put(request, callbacks);
		}
		callbacks.add(responseHandler);
		return requestWasUnknown;
	}

	/**
	 * Look in the cache to see if the request has already been processed. If so
	 * use that data and call its callback to deliver it to the calling object
	 * via the callback.
	 */
	@SuppressWarnings("unchecked")
	private <T extends Serializable> boolean processFromCache(RequestEnvelope request, ResponseHandler<T> responseHandler) {
		T data;
		data = (T) getFromCache(request);
		if (data != null) {
			responseHandler.onResponse(request.getPayload(), data);
			return true;
		}
		return false;
	}

	private Serializable getFromCache(RequestEnvelope request) {
		return cache.get(request.getPayload());
	}

	@SuppressWarnings("unchecked")
	private synchronized <T extends Serializable> void callAllCallbacks(Serializable request, T data) {
		// Handlers are removed before they are called, so a handler that asks for the same payload
		// again creates a new entry.
		List<ResponseHandler<?>> callbacks = removeFromCallbacks(request);

		// No callbacks are registered for this request
		if (callbacks == null)
			return;

		int size = callbacks.size();
		ResponseHandler<T> responseHandler = null;
		for (int i = 0; i < size; i++) {
			responseHandler = (ResponseHandler<T>) callbacks.get(i);
			responseHandler.onResponse(request, data);
		}
	}

	private synchronized void callAllCallbacks(Serializable request, Exception exception) {
		List<ResponseHandler<?>> callbacks = removeFromCallbacks(request);

		// No callbacks are registered for this request
		if (callbacks == null)
			return;

		int size = callbacks.size();
		ResponseHandler<?> responseHandler = null;
		for (int i = 0; i < size; i++) {
			responseHandler = callbacks.get(i);
			responseHandler.onException(request, exception);
		}
	}

	/**
	 * Only envelopes marked cacheable are stored, using the envelope's own TTL.
	 */
	private synchronized void cacheIfRequired(RequestEnvelope request, Serializable data) {
		if (request.isCacheable()) {
			cache.store(request.getPayload(), request.getCacheTTL(), data);
		}
	}

	public void clearCache() {
		cache.erase();
		cache.getNextLevelCache().erase(); 
	}

	public Cache getCache() {
		return this.cache;
	}

	void subscribeToCacheInfo(Subscriber<CacheContents> subscriber) {
		cache.subscribe(subscriber);
	}

	void unsubscribeFromCacheInfo(Subscriber<CacheContents> subscriber) {
		cache.unsubscribe(subscriber);
	}

	public void subscribeToDebugInfo(RequestServiceDebugInfoSubscriber subscriber) {
		requestServiceDebugInfoSubscribers.add(subscriber);
	}

	public void unsubscribeFromDebugInfo(RequestServiceDebugInfoSubscriber subscriber) {
		requestServiceDebugInfoSubscribers.remove(subscriber);
	}

	/**
	 * Blocks until the quit unit of work has been processed, then stops and joins the queue
	 * manager thread.
	 */
	public void terminate(String url) {
		try {
			synchronized (waitOnTerminate) {
				addWork(UnitOfWork.getQuit(url), true);
				waitOnTerminate.wait();
			}
			// Set only after the quit unit has been processed, so pending work queued earlier is
			// still dispatched.
			shutdown = true;
			synchronized (this) {
				notify();
			}
			requestQueueManager.join();
			genericObjectPool.close(); // ends the idle workers, which would keep the JVM running
		} catch (Exception e) {
			/* Just quit */
		}
	}

	public synchronized void cancel(RequestEnvelope envelope) {
		// TODO: Not implemented yet
	}

	public void cancel(Serializable request) {
		// TODO: Not implemented yet
	}

	public synchronized int getRequestQueueLength() {
		return pendingRequestsFifo.size() + activeRequests.size();
	}

	private synchronized void addWork(UnitOfWork unitOfWork, boolean quit) {
		// Throws once quit has been queued, so the quit unit is always the last one added.
		checkQuitInitiated();
		quitInitiated  = quit;
		pendingRequestsFifo.add(unitOfWork);
		publishRequestQueueDebugInfo();

		notify();
	}

	/**
	 * Builds copies of the pending and active payload lists so subscribers get a fixed snapshot.
	 */
	private synchronized void publishRequestQueueDebugInfo() {
		Iterator<UnitOfWork> iterator = pendingRequestsFifo.iterator();
		final List<Serializable> pendingList = new ArrayList<Serializable>(pendingRequestsFifo.size());
		while (iterator.hasNext()) {
			UnitOfWork unitOfWork = iterator.next();
			pendingList.addAll(unitOfWork.getRequestsAsList(true));
		}
		iterator = activeRequests.iterator();
		final List<Serializable> activeList = new ArrayList<Serializable>(activeRequests.size());
		while (iterator.hasNext()) {
			UnitOfWork unitOfWork = iterator.next();
			activeList.addAll(unitOfWork.getRequestsAsList(true));
		}

		RequestServiceDebugInfoSnapshot snapshot = new RequestServiceDebugInfoSnapshot() {
			public List<Serializable> getPendingRequests() {
				return pendingList;
			}

			public List<Serializable> getActiveRequests() {
				return activeList;
			}
		};
		for (Iterator<RequestServiceDebugInfoSubscriber> requestServiceDebugInfoIterator = requestServiceDebugInfoSubscribers.iterator(); requestServiceDebugInfoIterator.hasNext();) {
			RequestServiceDebugInfoSubscriber requestServiceDebugInfoSubscriber = requestServiceDebugInfoIterator.next();
			requestServiceDebugInfoSubscriber.onChange(snapshot);
		}
	}

	private void publishRequestLogEntry(Serializable request, Serializable response) {
		for (Iterator<RequestServiceDebugInfoSubscriber> requestServiceDebugInfoIterator = requestServiceDebugInfoSubscribers.iterator(); requestServiceDebugInfoIterator.hasNext();) {
			RequestServiceDebugInfoSubscriber subscriber = requestServiceDebugInfoIterator.next();
			subscriber.onComplete(request, response);
		}
	}

	/**
	 * Convenience method for synchronous requests. This is NOT the preferred way of requesting things from the server.
	 * 
	 * @see CachingRequester#request(String, RequestEnvelope, ResponseHandler)
	 */
	public <T extends Serializable> T request(final String url, RequestEnvelope request) throws Exception,
			CommunicationException, IllegalStateException {

		/*
		 * This response handler is fine as long as only one thread makes a call
		 * with it
		 */
		final ResponseHandlerForSynchronousRequests<T> responseHandlerForSynchronousRequests = new ResponseHandlerForSynchronousRequests<T>();
		// The handler's monitor is held while the request is issued, so a response from another
		// thread cannot notify before waitForResponse starts waiting.
		T response = null;

		synchronized (responseHandlerForSynchronousRequests) {
			request(url, request, responseHandlerForSynchronousRequests);
			response = responseHandlerForSynchronousRequests.waitForResponse();
		}
		return response;
	}

	/**
	 * This is the response handler used by the synchronous request method
	 */
	private static class ResponseHandlerForSynchronousRequests<T extends Serializable> implements ResponseHandler<T> {

		private T aResponse = null;
		private Exception anException = null;

		public synchronized void onResponse(Serializable request, T response) {
			aResponse = response;
			notify();
		}

		public synchronized void onException(Serializable request, Exception exception) {
			anException = exception;
			notify();
		}

		/**
		 * Returns null if the wait is interrupted before any response arrives; a stored exception
		 * is rethrown as it is.
		 */
		public synchronized T waitForResponse() throws Exception, CommunicationException, IllegalStateException {
			if (!responseAvailable()) {
				try {
					wait();
				} catch (InterruptedException e) {
					/* Not a big problem */
				}
			}
			if (anException != null) {
				throw anException;
			}
			return aResponse;
		}

		boolean responseAvailable() {
			// A null response value reads as "no response", so the caller keeps waiting.
			return ((aResponse != null) || (anException != null));
		}
	}

	private synchronized void incrementCacheHitCount() {
		cacheHitCount++;
	}

	private synchronized void incrementCacheMissCount() {
		cacheMissCount++;
	}

	private synchronized void incrementNumberOfRequests(int count) {
		requestCount += count;
	}

	public synchronized int[] getHelpDeskCounters() {
		return new int[] { requestCount, cacheHitCount, cacheMissCount};
	}

	public void resetCacheStatistics() {
		requestCount = 0;
		cacheHitCount = 0;
		cacheMissCount = 0;	
		publishRequestQueueDebugInfo();
	}

	public int[] getCacheSizes() {
		// While the cache is off, zeros are reported even though the configured sizes are kept.
		return cacheOn ? cacheSizes : new int[] {0, 0};
	}

	public void setCacheOn(boolean on) {
		this.cacheOn = on;
		if (!cacheOn) {	// kill the cache if the 'on' parameter is false
			// Setting the maximum size to zero disables both levels without losing the configured
			// sizes.
			cache.setMaxBytes(0);
			cache.getNextLevelCache().setMaxBytes(0); 
			return;
		}
		// restore the cache sizes
		cache.setMaxBytes(cacheSizes[0]);
		cache.getNextLevelCache().setMaxBytes(cacheSizes[1]);
	}

	private void checkQuitInitiated() throws IllegalStateException {
		if (quitInitiated ) {
			throw new IllegalStateException(QUIT_EXCEPTION_MESSAGE);
		}
	}
}
