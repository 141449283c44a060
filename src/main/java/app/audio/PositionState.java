/*
 * One type serves two sets of methods, and the constructor decides which one applies. With the
 * byte-array constructor, computePosition maps a time to a byte position using seek points or a
 * proportional estimate, and buildFlacHeader builds a stream header from the stored block bytes.
 * With the other constructor, b turns a completed result into a u1.g report and sends it to the
 * manager's handler. Along the way it calls resolveRetryPolicy, which filters a connection's
 * policy through an allow or deny list and a count limit.
 */
package app.audio;

import android.os.Handler;
import android.os.SystemClock;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.a_2;
import app.support.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import kotlin.collections.ArraysKt;
import kotlin.Pair;

public final class PositionState implements j2.b_2 {
    public final int retryCount;
    /**
     * In the seek constructor this is the stored block bytes; in the other it is a t1.d_2 manager.
     * Each method casts it for its own use.
     */
    public final Object owner;
    public final long frameDuration;
    /**
     * Either an ArrayList of (sample, byte offset) pairs or the key looked up in the manager's map
     * j.
     */
    public final Object seekPoints;
    public final long startOffset;

   public PositionState(t1.d_2 owner, int retryCount, t1.b_2 seekPoints, long frameDuration, long startOffset) {
      this.owner = owner;
      this.retryCount = retryCount;
      this.seekPoints = seekPoints;
      this.frameDuration = frameDuration;
      this.startOffset = startOffset;
   }

   public PositionState(int retryCount, long frameDuration, long startOffset, byte[] owner, ArrayList seekPoints) {
      this.retryCount = retryCount;
      this.frameDuration = frameDuration;
      this.startOffset = startOffset;
      this.owner = owner;
      this.seekPoints = seekPoints;
   }

   /**
    * Returns a pair of (byte position, milliseconds of the point actually used), with retryCount
    * acting as samples per second. Example: retryCount 44100 and timeMs 2000 give target sample
    * 88200. With points (0,0), (44100,5000), (132300,15000) the loop stops at 132300 and keeps
    * (44100,5000), so the result is (startOffset + 5000, 1000).
    */
   public Pair computePosition(long timeMs, long fileLength) {
      ArrayList seekPoints = (ArrayList) this.seekPoints;
      long byteOffset = 0L;

      long targetSample;
      if (this.retryCount > 0) {
            targetSample = this.retryCount * timeMs / 1000L;
      } else {
            targetSample = 0L;
      }

      // The loop stops at the first point past the target, so the points must be in ascending
      // sample order.
      if (!seekPoints.isEmpty()) {
            // take the last seek point that does not pass the target sample
            int size = seekPoints.size();
            int index = 0;
            long pointSample = 0L;
            while (index < size) {
               Pair point = (Pair) seekPoints.get(index);
               index++;
               long sample = ((Number) point.getFirst()).longValue();
               long offset = ((Number) point.getSecond()).longValue();
               if (sample > targetSample) {
                  break;
               }
               pointSample = sample;
               byteOffset = offset;
            }
            // If even the first point is past the target, the defaults of sample 0 and offset 0
            // stand, so the position falls back to startOffset.
            targetSample = pointSample;
      } else {
         if(this.frameDuration > 0L) {
            if (fileLength > this.startOffset) {
               // estimate the offset proportionally over the audio data
               long dataLength = fileLength - this.startOffset;
               // frameDuration acts as the total sample count here. Example: 1000000 data bytes
               // with target 88200 of 882000 samples gives 100000.
               long estimate = dataLength * targetSample / this.frameDuration;
               long lastIndex = dataLength - 1L;
               byteOffset = CommonUtils.coerceLongInRange(estimate, 0L, lastIndex < 0L ? 0L : lastIndex);
            }
         }
      }
      long lastByte = fileLength - 1L;
      // The position is clamped to [startOffset, fileLength - 1]. When the file is no longer than
      // startOffset, the range collapses to startOffset.
      long position = CommonUtils.coerceLongInRange(this.startOffset + byteOffset, this.startOffset, lastByte < this.startOffset ? this.startOffset : lastByte);
      // With a positive rate, the time is recomputed from targetSample, which on the estimate path
      // rounds down to whole samples. Otherwise the requested time is returned as it is.
      long positionMs = this.retryCount > 0 ? targetSample * 1000L / this.retryCount : timeMs;
      return new Pair(position, positionMs);
   }

   /**
    * Returns connection.u.i only when its flag g is set, the epoch passes the lists, and client.m
    * is below policy.j; in every other case it returns null. A non-null allow list i decides
    * alone, and the epoch must appear in it. The deny list k is checked only when i is null.
    */
   public static u1.d_2 resolveRetryPolicy(t1.m_2 client, a_2 connection, int epoch) {
      u1.x_2 cfg = connection.u;
      u1.d_2 policy = null;
      if (cfg != null) {
         policy = cfg.i;
      }
      if (policy != null && policy.g) {
         {
            int[] allowed = policy.i;
            if (allowed != null) {
               boolean found = false;
               for (int i = 0; i < allowed.length; i++) {
                  if (allowed[i] == epoch) {
                     found = true;
                     break;
                  }
               }
               if (!found) return null;
            } else {
               int[] denied = policy.k;
               if (denied != null) {
                  for (int j = 0; j < denied.length; j++) {
                     if (denied[j] == epoch) return null;
                  }
               }
            }
         }
         if (client.m < policy.j) return policy;
      }
      return null;
   }

   public byte[] buildFlacHeader() {
      byte[] streamInfo = (byte[]) this.owner;
      byte[] copy = Arrays.copyOf(streamInfo, streamInfo.length);
      // The copy leaves the stored bytes untouched. A block shorter than 18 bytes is used
      // unchanged.
      if (copy.length >= 18) {
         // clear the total-samples field of the STREAMINFO block
         copy[13] = (byte)((int)copy[13] & 240);

         copy[14] = 0;
         copy[15] = 0;
         copy[16] = 0;
         copy[17] = 0;
      }

      // "fLaC" marker followed by the last-block STREAMINFO header and its 24-bit length
      byte[] header = new byte[8 + copy.length];
      header[0] = 102;
      header[1] = 76;
      header[2] = 97;
      header[3] = 67;
      header[4] = -128;
      // The length is written big-endian over three bytes. For example, a 34-byte block gives 0,
      // 0, 34.
      header[5] = (byte) (copy.length >> 16);
      header[6] = (byte) (copy.length >> 8);
      header[7] = (byte) copy.length;
      ArraysKt.copyInto(copy, header, 8, 0, copy.length);
      return header;
   }

   /**
    * Builds a u1.g report from the outcome of result and sends it to manager.m as message 18. It
    * returns without reporting if manager.a() is false, the config's g is false, the key has no
    * entry, or the entry's c is not an a_2.
    */
   @Override
   public void b(final j2.k_2 result) {
      final t1.d_2 manager = (t1.d_2) this.owner;
      if (!manager.a()) return;
      u1.i_2 config = (u1.i_2) u1.h_2.b().a;
      if (config != null && !config.g) return;
      t1.b_2 key = (t1.b_2) this.seekPoints;
      final t1.m_2 clientEntry = (t1.m_2) manager.j.get(key);
      if (clientEntry == null) return;
      s1.c_2 clientApi = clientEntry.c;
      if (!(clientApi instanceof a_2)) return;
      final a_2 client = (a_2) clientApi;
      // A one-element array holds the flag that decides whether timing values are included. It
      // starts true only when frameDuration is positive.
      final boolean[] shouldRetry = {this.frameDuration > 0L};
      final int serviceId = client.p;
      boolean retryOnAny = false;
      int retryAttempt = 0;
      int timeoutMs = 5000;
      int maxAttempts2 = 100;
      if (config != null) {
         // A config can switch the flag off, and it supplies the attempt, timeout and limit
         // numbers sent with the report.
         shouldRetry[0] = shouldRetry[0] & config.h;
         timeoutMs = config.i;
         maxAttempts2 = config.j;
         retryAttempt = config.f;
         if (client.u != null && !client.h()) {
            // retryCount serves as the epoch. A null policy drops the report. Otherwise only the
            // policy's h flag and a positive frameDuration decide the flag, even if config.h had
            // turned it off.
            u1.d_2 epoch = PositionState.resolveRetryPolicy(clientEntry, client, this.retryCount);
            if (epoch == null) return;
            if (epoch.h && this.frameDuration > 0L) {
               retryOnAny = true;
            }
            shouldRetry[0] = retryOnAny;
            maxAttempts2 = epoch.j;
         }
      }
      int statusCode;
      int resultStatus;
      // Success gives 0/0 and result.d gives 100/-1. An ApiFailure gives its status code and error
      // info code, and anything else gives 101/-1.
      if (result.b()) {
         resultStatus = 0;
         statusCode = 0;
      } else if (result.d) {
         statusCode = -1;
         resultStatus = 100;
      } else {
         Exception exception;
         // The exception field is read while holding result.a's lock.
         synchronized (result.a) {
            exception = result.f;
         }
         if (exception instanceof api.ApiFailure) {
            Status status = ((api.ApiFailure) exception).f;
            int statusCode2 = status.f;
            r1.a_2 errorInfo = status.i;
            statusCode = errorInfo != null ? errorInfo.g : -1;
            resultStatus = statusCode2;
         } else {
            statusCode = -1;
            resultStatus = 101;
         }
      }
      int errorInfo2;
      long errorCode;
      // With the flag set, the report carries wall-clock time, elapsed time since startOffset, and
      // frameDuration. Without it, those fields become 0, -1 and 0.
      if (shouldRetry[0]) {
         errorCode = System.currentTimeMillis();
         errorInfo2 = (int)(SystemClock.elapsedRealtime() - this.startOffset);
      } else {
         errorCode = 0L;
         errorInfo2 = -1;
      }
      u1.g report = new u1.g(this.retryCount, resultStatus, statusCode, shouldRetry[0] ? this.frameDuration : 0L, errorCode, null, null, serviceId, errorInfo2);
      t1.s_2 message = new t1.s_2(report, retryAttempt, timeoutMs, maxAttempts2);
      Handler handler = manager.m;
      handler.sendMessage(handler.obtainMessage(18, message));
   }
}
