/*
 * Accumulates traffic figures for client performance logging: ClientPerformanceLogger forwards
 * stream byte counts here and, once a response header enables logging, sets the interval and a
 * client type chosen from the URL path.
 */
package com.hp.tis.ewo.clienttools.connectivity.http;

public class ClientPerformanceLoggingData {   

		/**
		 * Stays 30000 unless the interval header is present, which the logger parses as a long.
		 */
		private long logging_interval = 30000;
		private long receivedBytes = 0;
		private long sendBytes = 0;
		private long numberOfRequests = 0;
		private float uploadBandwith = 0f;
		private long downloadBandwith = 0;
		private long responseTime = 0;	
		private int clientType = 0;
		
		protected static final int EPC_CLIENT = 150;
		/**
		 * The logger picks WIS_CLIENT when the URL path contains WIS, else EPC_CLIENT if it
		 * contains EPC; otherwise clientType stays 0.
		 */
		protected static final int WIS_CLIENT = 50;
		public int getClientType() {
			return clientType;
		}

		public void setClientType(int clientType) {
			this.clientType = clientType;
		}   
		
		public long getNumberOfRequests() {
			return numberOfRequests;	}  	
		
		protected ClientPerformanceLoggingData() {}

		public long getLogging_interval() {
			return logging_interval;
		}

		public void setLogging_interval(long logging_interval) {
			this.logging_interval = logging_interval;
		}

		public long getReceivedBytes() {
			return receivedBytes;
		}

		public long getSendBytes() {
			return sendBytes;
		}

		public long getNumberRequests() {
			return numberOfRequests;
		}

		public float getUploadBandwith() {
			return uploadBandwith;
		}

		public long getDownloadBandwith() {
			return downloadBandwith;
		}

		public long getResponseTime() {
			return responseTime;
		}

		/**
		 * Each call counts as one request.
		 */
		public void addOutputBytes(long bytes) {
			this.sendBytes += bytes;
			this.numberOfRequests += 1;
		}
		
		public void addInputBytes(long bytes) {
			this.receivedBytes += bytes;
		}	
		
		/**
		 * The interval and client type are kept.
		 */
		protected void resetLoggingData() {
			numberOfRequests = 0;
			receivedBytes = 0;
			sendBytes = 0;
		}

	}
