/*
 * Kotlin function callback that, when invoked, posts a StateUpdateTask carrying the stored action,
 * extra, state and position to the controller's handler, then returns Unit.
 */
package app.audio;

import kotlin.jvm.functions.Function1;
import kotlin.Unit;

public final class MainPostCallback implements Function1 {
   public final PlaybackController service;
   public final String action;
   public final String extra;
   public final int state;
   public final long position;
   public MainPostCallback(PlaybackController s,String action,String extra,int state, long position){
       this.service = s;
       this.action=action; this.extra=extra; this.state=state; this.position=position;
    }

      /**
       * The Boolean's value is never read. The cast and the getClass call only make a null or
       * non-Boolean argument throw before anything is posted.
       */
      @Override
      public final Object invoke(Object ok) {
        ((Boolean) ok).getClass();
        this.service.handler.post(new StateUpdateTask(this.service, action,extra,state,position));
        return Unit.INSTANCE;
}
}
