/*
 * Function0 whose kind picks a fixed value: Unit for 0, a new ModeValue for kinds 1 to 4, and the
 * integer 0x02000000 for any other kind.
 */
package app.audio;

import app.mode.ModeValue;
import kotlin.jvm.functions.Function0;
import kotlin.Unit;

public final class ValueFactory implements Function0 {
    public final int kind;
   public ValueFactory(int kind) {
      this.kind = kind;
   }

   @Override
   public final Object invoke() {
      switch (kind) {
         case 0: return Unit.INSTANCE;
         // Kinds 2 and 3 map to ModeValue arguments 2 and 1, so the arguments do not follow kind
         // order.
         case 1: return new ModeValue(0);
         case 2: return new ModeValue(2);
         case 3: return new ModeValue(1);
         case 4: return new ModeValue(3);
         default: return 0x02000000;
      }

   }

}
