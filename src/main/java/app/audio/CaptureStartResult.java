/*
 * Immutable outcome of a capture start: whether it started, whether policy rejected it, and an
 * optional message. Equality and the hash are taken over all three fields.
 */
package app.audio;

import kotlin.jvm.internal.Intrinsics;

public final class CaptureStartResult {
    public final boolean started;
    public final boolean policyRejected;
    public final String message;
   public CaptureStartResult(boolean started,boolean policyRejected,String message){
      this.started = started;
      this.policyRejected = policyRejected;
      this.message = message;
   }

   @Override
   public final boolean equals(Object other) {
      if(this != other) {
         if(!(other instanceof CaptureStartResult)) {
            return false;
         } else {
            CaptureStartResult result = (CaptureStartResult)other;
            if(this.started != result.started) {
               return false;
            } else if(this.policyRejected != result.policyRejected) {
               return false;
            } else {
               // Comparison is null-safe, so two null messages count as equal.
               return Intrinsics.areEqual(this.message, result.message);
            }
         }
      } else {
         return true;
      }
   }

   @Override
   public final int hashCode() {
      // The hash is (hash(started) * 31 + hash(policyRejected)) * 31 + hash(message). A null
      // message counts as 0, so objects that are equal under equals get the same hash.
      int startedHash = Boolean.hashCode(this.started) * 31;
      int combined = (Boolean.hashCode(this.policyRejected) + startedHash) * 31;
      String message = this.message;
      int messageHash;
      if(message == null) {
         messageHash = 0;
      } else {
         messageHash = message.hashCode();
      }

      return combined + messageHash;
   }

   @Override
   public final String toString() {
      return "CaptureStart(started=" + this.started + ", policyRejected=" + this.policyRejected + ", message=" + this.message + ")";
   }
}
