/**
 * Collects item 347 on map 42, one step per update: it revives if dead, travels to map 42 if
 * elsewhere, and otherwise walks to the current waypoint and picks up the item lying at that
 * waypoint's paired position. A waypoint counts as done only when the bag count of 347 rises.
 * After both waypoints it changes zone, and it stops with a log once the bag holds 99.
 */
public class MainScreen extends BlockPacker {

    // Waypoints to walk to (x, y) and the matching item positions to pick up at each one
    private int[] targetX = {535, 760};
    private int[] targetY = {528, 504};
    private int[] itemX = {503, 745};
    private int[] itemY = {528, 480};
    /**
     * Static, so the step and the count are shared by every instance and kept between runs.
     */
    private static int stepIndex = 0;
    private static int lastCount = 0;

    public void begin() {
        super.start();
        workMap = 42;
        workZone = 0;
        // The baseline lets the first pickup be detected as a rise in the count.
        lastCount = Unit.countInBag(347);
    }

    protected void update() {
        if (BlockPacker.isDead(Unit.getCurrent())) {
            BlockPacker.revive(true);
            return;
        }
        if (workMap == MapState.map) {
            if (Unit.countInBag(347) < 99) {
                // Position must match exactly, so walkTo is reissued each update until it does.
                if (Unit.getCurrent().x == targetX[stepIndex] && Unit.getCurrent().y == targetY[stepIndex]) {
                    scanTargets();

                    // Example: lastCount 5 and a pickup makes 6, so stepIndex goes from 0 to 1.
                    // Without a pickup it rescans on the next update.
                    if (Unit.countInBag(347) > lastCount) {
                        lastCount = Unit.countInBag(347);
                        stepIndex++;
                        if (stepIndex >= targetX.length) {
                            stepIndex = 0;
                            workZone++;

                            // After the last waypoint the zone moves on and wraps from 29 back
                            // to 0.
                            if (workZone > 29) {
                                workZone = 0;
                            }

                            changeZone(workZone);
                        }
                    }

                } else {
                    Unit.walkTo(targetX[stepIndex], targetY[stepIndex]);
                }
            } else {
                StringUtil.log("Xong!");
                StringUtil.activeTask = null;
            }
        } else {
            goTo(42, -1, -1, -1);
        }
    }

    void scanTargets() {

        for (int i = 0; i < Registry.mapItems.size(); i++) {
            ServerListLoader8 item = (ServerListLoader8) Registry.mapItems.elementAt(i);
            // Null or gone entries are skipped, so stale items are never targeted.
            if (item == null || item.gone) {
                continue;
            }
            if (item.template.id == 347) {
                // An item matches only when x and y equal itemX and itemY for the current
                // step.
                if (item.x == itemX[stepIndex]) {
                    if (item.y == itemY[stepIndex]) {
                        Unit.getCurrent().target = item;
                        Dispatcher.getInstance().pickUp(item.id);
                    }
                }
            }
        }
    }

    public String toString() {
        return "Auto NV 53";
    }
}
