/*
 * Describes a crane task that carries an agent to a target point, with a settable crane and
 * movement phase; the hook point defaults to null.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.Point;
import com.miremex.engine.markup.Crane;

interface CraneTransfer extends CraneTask {
    void setCrane(Crane crane);
    CraneUtils.MovementPhase getPhase();
    void setPhase(CraneUtils.MovementPhase phase);
    Agent getAgent();
    Point getTargetPoint();

    default Point getHookPoint() {
        return null;
    }

}
