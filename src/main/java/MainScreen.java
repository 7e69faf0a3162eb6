public class MainScreen extends BlockPacker {

    // Waypoints to walk to (x, y) and the matching item positions to pick up at each one
    private int[] targetX = {535, 760};
    private int[] targetY = {528, 504};
    private int[] itemX = {503, 745};
    private int[] itemY = {528, 480};
    private static int stepIndex = 0;
    private static int lastCount = 0;

    public void cycleCursor() {
        super.start();
        lastCode = 42;
        cursor = 0;
        // Sets the baseline count, so the first pickup is detected as a rise.
        lastCount = Unit.countInBag(347);
    }

    protected void update() {
        if (BlockPacker.isFinished(Unit.getCurrent())) {
            BlockPacker.checkRespawn(true);
            return;
        }
        if (lastCode == MapState.map) {
            // The run ends once the 347 count reaches 99.
            if (Unit.countInBag(347) < 99) {
                if (Unit.getCurrent().x == targetX[stepIndex] && Unit.getCurrent().y == targetY[stepIndex]) {
                    scanTargets();

                    // The step advances only when the 347 count rises above the last seen value,
                    // so a pickup that did not land is retried at the same waypoint.
                    if (Unit.countInBag(347) > lastCount) {
                        lastCount = Unit.countInBag(347);
                        stepIndex++;
                        if (stepIndex >= targetX.length) {
                            stepIndex = 0;
                            cursor++;

                            // After the last waypoint the cursor moves on and wraps from 29 back
                            // to 0.
                            if (cursor > 29) {
                                cursor = 0;
                            }

                            tryAction(cursor);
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
            handleEvent(42, -1, -1, -1);
        }
    }

    void scanTargets() {

        for (int i = 0; i < Registry.mapItems.size(); i++) {
            ServerListLoader8 server = (ServerListLoader8) Registry.mapItems.elementAt(i);
            if (server == null || server.gone) {
                continue;
            }
            if (server.template.id == 347) {
                // An item matches only when x and y equal itemX and itemY for the current
                // step.
                if (server.x == itemX[stepIndex]) {
                    if (server.y == itemY[stepIndex]) {
                        Unit.getCurrent().target = server;
                        Dispatcher.getInstance().pickUp(server.id);
                    }
                }
            }
        }
    }

    public String toString() {
        return "Auto NV 53";
    }
}
