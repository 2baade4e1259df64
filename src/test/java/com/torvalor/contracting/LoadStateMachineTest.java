/*
 * Tests LoadStateMachine's phase transitions and which of them it reports. Each test gets a new
 * machine, since JUnit creates a new instance per test. The machine's listener appends every
 * reported phase to a list. The tests treat a new machine as already in LOADING, because a start()
 * on it reports nothing.
 */
package com.torvalor.contracting;

import static org.junit.Assert.assertEquals;

import com.torvalor.contracting.LoadStateMachine.Phase;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class LoadStateMachineTest {

    private final List<Phase> reported = new ArrayList<>();
    /**
     * The listener records reported phases in order, so a test can check both the changes that
     * were announced and the ones that were suppressed.
     */
    private final LoadStateMachine machine = new LoadStateMachine(reported::add);

    @Test
    public void pageFinishedMovesOnlyLoadingToContent() {
        machine.pageFinished();
        assertEquals(Phase.CONTENT, machine.phase());
        // Once the machine is in ERROR, a later pageFinished leaves it there.
        machine.mainFrameFailed();
        machine.pageFinished();
        assertEquals(Phase.ERROR, machine.phase());
    }

    @Test
    public void maintenanceComesFromLoadingOrContentButNotError() {
        machine.maintenanceDetected();
        assertEquals(Phase.MAINTENANCE, machine.phase());
        // start() leaves MAINTENANCE for loading, so the next pageFinished can reach CONTENT
        // before maintenance is detected again.
        machine.start();
        machine.pageFinished();
        machine.maintenanceDetected();
        assertEquals(Phase.MAINTENANCE, machine.phase());
        // A failure moves MAINTENANCE to ERROR, and a later maintenanceDetected does not override
        // ERROR.
        machine.mainFrameFailed();
        machine.maintenanceDetected();
        assertEquals(Phase.ERROR, machine.phase());
    }

    @Test
    public void timeoutAndOfflineEndOnlyLoading() {
        machine.pageFinished();
        // From CONTENT, both timeout and offlineDetected are ignored.
        machine.timeout();
        machine.offlineDetected();
        assertEquals(Phase.CONTENT, machine.phase());
        machine.start();
        machine.timeout();
        assertEquals(Phase.ERROR, machine.phase());
        machine.start();
        machine.offlineDetected();
        assertEquals(Phase.ERROR, machine.phase());
    }

    @Test
    public void failureFromMaintenanceAndStartFromErrorAreReported() {
        machine.maintenanceDetected();
        machine.mainFrameFailed();
        machine.start();
        assertEquals(List.of(Phase.MAINTENANCE, Phase.ERROR, Phase.LOADING), reported);
    }

    @Test
    public void samePhaseChangeIsNotReported() {
        machine.start();
        machine.mainFrameFailed();
        // The second failure finds the machine already in ERROR, so it adds nothing to the
        // reported list.
        machine.mainFrameFailed();
        assertEquals(List.of(Phase.ERROR), reported);
    }
}
