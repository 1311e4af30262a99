/*
 * The contract between the service side and an uploader: getStatus reports state as a
 * CurrentStatus snapshot, and uploadReceipt takes a receipt's text, base64 image and reference.
 * CurrentStatus is immutable and stamps its own creation time.
 */
package com.example.swsdumper;

import java.util.Calendar;

public interface ProxyCallBack {
   ProxyCallBack.CurrentStatus getStatus();

   void uploadReceipt(String text, String imageBase64, String ref);

   class CurrentStatus {
      private final Integer error;
      private final String message;
      private final Calendar when;
      /**
       * Boxed, like error, so callers may pass null; ProxyWorker passes 0 when no uploader exists.
       */
      private final Integer queueLength;
      private final String oldestQueueItemCreated;

      public Integer getError() {
         return this.error;
      }

      public String getMessage() {
         return this.message;
      }

      public Calendar getWhen() {
         return this.when;
      }

      public Integer getQueueLength() {
         return this.queueLength;
      }

      public String getOldestQueueItem() {
         return this.oldestQueueItemCreated;
      }

      public CurrentStatus(Integer error, String message, Integer queueLength, String oldestQueueItemCreated) {
         this.error = error;
         this.message = message;
         // Taken at construction, so when records when the snapshot was made rather than when the
         // error arose.
         this.when = Calendar.getInstance();
         this.queueLength = queueLength;
         this.oldestQueueItemCreated = oldestQueueItemCreated;
      }
   }
}
