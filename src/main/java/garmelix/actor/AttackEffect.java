/*
 * Runs one unit's damage animation inside a battle, one step per draw call. Each draw advances the
 * unit's slide frame and shows the damage on its count text at frame 0. Once the frame passes 15,
 * it subtracts the damage from the count, removes a unit left with nothing, and sets unitId to -1,
 * which is the only way isFinished can become true.
 */
package garmelix.actor;

import javax.microedition.lcdui.Graphics;

import garmelix.game.unit.UnitGroup;
import garmelix.net.Logger;

public final class AttackEffect extends Effect {
   private byte unitId;
   private final Battle battle;
   private int damage;

   public AttackEffect(Battle battle, byte attackingUnitId, int damage) {
      super(battle);
      this.battle = battle;
      this.unitId = attackingUnitId;
      // Negative damage is clamped to 0, so the subtraction at the end can never raise the unit's
      // count.
      if(damage < 0) {
         damage = 0;
      }

      this.damage = damage;
      if(!Battle.hasUnit(battle, this.unitId)) {
         return;
      }
   }

   final void draw(Graphics graphics) {
      if(!Battle.hasUnit(this.battle, this.unitId)) {
         return;
      }

      UnitGroup unit;
      if((unit = this.battle.getUnit(this.unitId)) != null) {
         if(unit.getSlideFrame() == 0) {
            try {
               unit.updateCountText(this.damage);
            } catch (Exception e) {
               Logger.log("unitAttackAnimate: " + e, false);
            }
         }

         unit.setSlideFrame((byte)(unit.getSlideFrame() + 1));
         // If the frame starts at 0, the sixteenth draw lifts it to 16 and ends the effect,
         // leaving the frame at -1 for the unit's next effect.
         if(unit.getSlideFrame() > 15) {
            unit.setSlideFrame((byte)-1);
            unit.resetCount(unit.getCount() - this.damage);
            if(unit.getCount() <= 0) {
               Battle.setUnit(this.battle, this.unitId, null);
               Battle.removeUnit(this.battle, this.unitId);
            }

            // -1 marks the effect as finished, and isFinished then defers to the base class.
            this.unitId = -1;
            return;
         }
      } else {
         // The unit is already gone, so the effect ends at once without touching any count.
         this.unitId = -1;
      }
   }

   final boolean isFinished() {
      return this.unitId < 0?super.isFinished():false;
   }

   final void reset() {
   }
}
