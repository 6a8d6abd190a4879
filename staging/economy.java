    // ---- economy, simulation and tasks ----
    //
    // Model used here (see /work/notes/economy.md):
    // - The current city (kind 108, getCity()) keeps its level data (kind 187) in slots[0], its view
    //   (kind 193) in slots[1], its task/calendar node (kind 129) in slots[3], its map (kind 71) in
    //   slots[4] and its progress (kind 35) in slots[5].
    // - The view (kind 193) keeps the active city entry (kind 155) in slots[2] and the three planet
    //   entries in slots[3]. An entry keeps its cells (kind 42) in slots[2], its 12 stat pairs
    //   (kind 72, int[12][2]: [0] value, [1] required level) in slots[3], its limit
    //   node (kind 142) in slots[6] and its four effects (-100..100) in slots[10].
    // - The task node (kind 129): counters[0] funds, [1] step in the month (0..9), [2] running month
    //   count, [3] bonus percent; states[0] the queued task code (-1 = none); flag = paused;
    //   active = running; slots[3] the Item, slots[5] the units (kind 159).

    // ---- nodes of the city ----

    // The level data of a city (kind 187, city slots[0]); the root and the app state stand for
    // their current city.
    public static Node getStats(Node node) {
        switch (node.kind) {
            case 50:
                return getStats((Node) node.slots[10]);
            case 37:
                return getStats((Node) node.slots[5]);
            case 108:
                return (Node) node.slots[0];
            default:
                return node;
        }
    }

    // The task node (kind 129) of a city: counters[0] funds, counters[1] step in the month (the date
    // panels show it as the year), counters[2] running month, states[0] queued task (-1 = none).
    public static Node getCalendar(Node node) {
        switch (node.kind) {
            case 129:
                return node;
            case 50:
                return getCalendar((Node) node.slots[10]);
            case 37:
                return getCalendar((Node) node.slots[5]);
            case 108:
                return (Node) node.slots[3];
            default:
                return getCalendar(getCity());
        }
    }

    // The progress node (kind 35) of a city: slots[0] unlocked and slots[1] completed flags (9 =
    // 3 levels x 3 modes), counters[0] the level.
    public static Node getProgress(Node node) {
        switch (node.kind) {
            case 35:
                return node;
            case 50:
                return getProgress((Node) node.slots[10]);
            case 37:
                return getProgress((Node) node.slots[5]);
            case 108:
                return (Node) node.slots[5];
            default:
                return getProgress(getCity());
        }
    }

    // The progress node of the root's city (level in counters[0], per-mode flags in slots[0/1]).
    public static Node getGameState(Node root) {
        return getProgress(root);
    }

    // The progress node against which a type is checked (isAllowedType).
    public static Node getCurrentState() {
        return getProgress(getRoot());
    }

    // The app-state node; Node(flag == 0, 118) is built from its flag.
    public static Node getState() {
        return (Node) getRoot().slots[10];
    }

    // The entry the opcode queries are about: the current city's active entry (kind 155).
    public static Node resolveOwner() {
        return getParentNode(getCity());
    }

    // The entry whose owned ids (values 24 and 25) and type (value 4) attachEffect tests.
    public static Node getOwnerNode() {
        return resolveOwner();
    }

    // Static form of Node.getOwner(): slots[1].
    public static Node getOwner(Node node) {
        return node.getOwner();
    }

    // ---- stats (12 pairs of the entry's kind-72 node) ----

    // The int[12][2] stat table behind any node: kind 72 holds it, an entry (155) keeps the kind 72
    // in slots[3], and everything else goes through its entry (getParentNode).
    private static int[][] statTable(Node node) {
        switch (node.kind) {
            case 72:
                return (int[][]) node.slots[3];
            case 155:
                return (int[][]) ((Node) node.slots[3]).slots[3];
            default:
                return statTable(getParentNode(node));
        }
    }

    // The node stats are read from: the level data and the city stand for the city's view, so the
    // summed stats 5..8 (computeScore) cover all three planets.
    private static Node statHolder(Node node) {
        switch (node.kind) {
            case 50:
            case 37:
            case 108:
            case 187:
                return getStack(getCity());
            default:
                return node;
        }
    }

    // Writes the value of stat slot ([0]); [1] is the level the stat is held to, which only the
    // saved game sets (isOverLimit, isUsed, isSatisfied read the pair as {value, required}).
    public static void setValueAt(byte slot, int value, Node node) {
        statTable(node)[slot][0] = value;
    }

    public static int getValueAt(int slot, Node node) {
        return statTable(node)[slot][0];
    }

    // A stat out of 200 (100 = neutral), as getScore reads it.
    public static int getClampedValue(byte slot, Node node) {
        int value = getValueAt(slot, node);
        if (value < 0) {
            return 0;
        }
        if (value > 200) {
            return 200;
        }
        return value;
    }

    // Stat by id. A view (kind 193) sums stats 5..8 over its planets (computeScore); any other id,
    // and any other node, reads the entry's table.
    public static int getStat(byte id, Node node) {
        Node holder = statHolder(node);
        if (holder.kind == 193 && id >= 5 && id <= 8) {
            return computeScore(id, holder);
        }
        if (id < 0 || id >= 12) {
            return 0;
        }
        return getValueAt(id, holder);
    }

    public static int getStat(int id, Node node) {
        return getStat((byte) id, node);
    }

    // Stats 5..8 of a planet entry, a view or a city (loadHeader, getLevel, canSpawn).
    public static int getCityStat(byte id, Node node) {
        return getStat(id, node);
    }

    // The shop arrows: a stat that has a required level and is below it, or one that meets it.
    public static boolean isTypeTwo(byte type, Node node) {
        if (type < 0 || type >= 12) {
            return false;
        }
        int[] pair = statTable(statHolderEntry(node))[type];
        return pair[1] > 0 && pair[0] < pair[1];
    }

    public static boolean isBetter(byte type, Node node) {
        if (type < 0 || type >= 12) {
            return false;
        }
        int[] pair = statTable(statHolderEntry(node))[type];
        return pair[1] > 0 && pair[0] >= pair[1];
    }

    // The entry behind a stats node (the view gives its active entry).
    private static Node statHolderEntry(Node node) {
        Node holder = statHolder(node);
        if (holder.kind == 193) {
            return (Node) holder.slots[2];
        }
        return holder;
    }

    // ---- funds and income ----

    // Funds of a task node (counters[0]); an entry keeps a copy in stat 10 (setTask writes it).
    public static int getAmount(Node node) {
        switch (node.kind) {
            case 129:
                return node.counters[0];
            case 72:
            case 155:
                return getValueAt(10, node);
            case 50:
            case 37:
            case 108:
                return getCalendar(node).counters[0];
            default:
                return node.counters[0];
        }
    }

    // Credits income to the task node's funds.
    public static void addAmount(int amount, Node owner) {
        owner.counters[0] = owner.counters[0] + amount;
    }

    // Income after the city's effects: the average of the entry's four effects (-100..100) raises
    // or lowers it by up to that percent.
    public static int adjustAmount(int amount, Node owner) {
        Node entry = getParentNode(owner);
        int[] effects = (int[]) entry.slots[10];
        int sum = 0;
        for (int i = 0; i < effects.length; i++) {
            sum += effects[i];
        }
        return amount + amount * (sum / effects.length) / 100;
    }

    // The funds limit of the limit node (kind 142, entry slots[6]).
    public static int getCurrentLimit(Node node) {
        return node.counters[0];
    }

    // The limit a child's amount is held to (isWithinLimit): counters[0] of the holder.
    public static int getLimit(Node node) {
        return node.counters[0];
    }

    // ---- the task node (kind 129) ----

    // A task node runs its task only while it holds one (slots[3]).
    public static boolean getState(Node node) {
        return node.slots[3] != null;
    }

    // A screen (kind 158) runs while states[0] is set (its update returns at once on 0); any other
    // node is paused while its flag is set (the task node sets it at a month end while it is not
    // running, and the fast-forward key waits for it through hasValue).
    public static void setPaused(boolean paused, Node node) {
        if (node.kind == 158) {
            node.states[0] = (short) (paused ? 0 : 1);
            return;
        }
        node.flag = (short) (paused ? 1 : 0);
    }

    public static boolean isPaused(Node node) {
        if (node.kind == 158) {
            return node.states[0] == 0;
        }
        return node.flag != 0;
    }

    // Sets the pause flag and starts the month's steps again (counters[1]).
    public static void resetCounter(boolean paused, Node node) {
        node.flag = (short) (paused ? 1 : 0);
        node.counters[1] = 0;
    }

    // A task is over once its owner has the next task queued (states[0], -1 = none).
    public static boolean complete(Item task) {
        return (byte) task.owner.states[0] != -1;
    }

    // runCommand code 2 (with the screen's city): the city task is finished when its task node is
    // paused with nothing queued.
    public static boolean checkComplete(Node city) {
        Node task = getCalendar(city);
        return isPaused(task) && (byte) task.states[0] == -1;
    }

    // Advances a task node or a task's child by dt and reports whether a step finished: a task node
    // (kind 129) runs its simulation (advanceTask), the units (kind 159) look for their next target
    // and are finished when none moves, and any other node runs its own update.
    public static boolean tick(int dt, Node node) {
        if (node == null) {
            return false;
        }
        switch (node.kind) {
            case 129:
                return advanceTask(dt, node);
            case 159: {
                boolean moving = false;
                Building[] units = (Building[]) node.slots[0];
                for (int i = 0; i < node.counters[3]; i++) {
                    Building unit = units[i];
                    if (unit == null) {
                        continue;
                    }
                    if (!unit.done) {
                        updateProgress(unit);
                    }
                    if (unit.moving) {
                        moving = true;
                    }
                }
                return !moving;
            }
            default:
                node.update(0, dt);
                return false;
        }
    }

    // The task node's task has ended: it holds none, or the next task is queued.
    public static boolean isFinished(Node task) {
        return !getState(task) || (byte) task.states[0] != -1;
    }

    // Some unit of the task node (its kind-159 slots[5]) is on its way.
    public static boolean isMoving(Node task) {
        Node units = (Node) task.slots[5];
        for (int i = 0; i < units.counters[3]; i++) {
            Building unit = ((Building[]) units.slots[0])[i];
            if (unit != null && unit.moving) {
                return true;
            }
        }
        return false;
    }

    // The city is in debt: the budget menu is enabled.
    public static boolean hasAlert(Node task) {
        return task.counters[0] < 0;
    }

    // Date panel (kind 130 layout): slots[7] holds the 12 month names, slots[10] the month label
    // and slots[5] the year label.
    public static void setMonth(int month, Node panel) {
        Resource name = ((Resource[]) panel.slots[7])[month];
        if (name != null) {
            setText(new Resource(name, 0), (Node) panel.slots[10]);
        }
    }

    public static void setYear(int year, Node panel) {
        setText(new Resource(year, 0), (Node) panel.slots[5]);
    }

    // ---- shop, ratings and bonuses ----

    // The city entry is "type one" while its state (flag) is 1; a screen (kind 158) is powered
    // while its panel (slots[10]) has states[7] set, the flag setPowered writes.
    public static boolean isTypeOne(Node node) {
        if (node.kind == 155) {
            return (byte) node.flag == 1;
        }
        return ((Node) node.slots[10]).states[7] != 0;
    }

    // The entry behind the node (a task node gives the city's entry) is in state 2.
    public static boolean isTypeTwo(Node node) {
        return (byte) getParentNode(node).flag == 2;
    }

    // Base price of shop items 0..4: byte 9 + type of the item record, unsigned.
    public static int getBaseStat(byte type, Node item) {
        return getTileByte(9 + type, item) & 0xff;
    }

    // Requirement or price of a shop type from the item record, signed (-127 = none): types 0..9
    // are bytes 9..18 (so type 5 is byte 14, as updateInfoPanel reads it), type 10 is byte 23.
    public static int getStatValue(byte type, Node item) {
        if (type == 10) {
            return getTileByte(23, item);
        }
        if (type < 0 || type > 9) {
            return -127;
        }
        return getTileByte(9 + type, item);
    }

    // The mood of an entry: the average of its four effects (-100..100), in tenths.
    public static int getStatValue(Node node) {
        int[] effects = (int[]) getParentNode(node).slots[10];
        int sum = 0;
        for (int i = 0; i < effects.length; i++) {
            sum += effects[i];
        }
        return sum / effects.length / 10;
    }

    // The number of units a palette places (runCommand code 12).
    public static int getStatValue(Palette palette) {
        return palette.count;
    }

    // After each simulation step the entry's mood moves its approval stat (6).
    public static void applyStat(int value, Node city) {
        if (value != 0) {
            adjustStat((byte) 6, value, city);
        }
    }

    // The month from which an item is offered: byte 8 of its record.
    public static int getTier(Node item) {
        return getTileByte(8, item);
    }

    // Services are the special kinds (isSpecial) that are not zones.
    public static boolean isServiceType(Cell cell) {
        return !isBuildingType(cell) && isSpecial(getKind(cell));
    }

    // The share (0..100) of its income a zone pays while the era's stats are in their second
    // form: the palette's value, held to 0..100.
    public static int percentOf(Palette board) {
        if (board.value < 0) {
            return 0;
        }
        if (board.value > 100) {
            return 100;
        }
        return board.value;
    }

    // The city task's bonus (counters[3], the percent added to income) is running.
    public static boolean isBonusActive(Node entry) {
        return getCalendar(getCity()).counters[3] > 0;
    }

    // Capacity of a cell of type at level: its footprint area (levels 8-9, 10-11 and 12-13 are
    // 2, 3 and 4 tiles wide, as getSize reads them) times 10; type 0 holds nothing.
    public static int getBonus(byte type, int level) {
        if (type == 0) {
            return 0;
        }
        int size;
        if (type == 2) {
            size = getFootprintSize(level, 0);
        } else if (level == 8 || level == 9) {
            size = 2;
        } else if (level == 10 || level == 11) {
            size = 3;
        } else if (level == 12 || level == 13) {
            size = 4;
        } else {
            size = 1;
        }
        return size * size * 10;
    }

    // The rating bonus of a focus entry: its completion (0..100); a full one adds the extra sixth.
    public static int getBonus(Node focus) {
        return getCompletionPercent(focus);
    }

    public static boolean hasBonus(Node focus) {
        return isFull(focus);
    }

    // Maps v to one of four ratings: the three thresholds are taken in ascending order and v falls
    // below the first (b1), the second (b2), the third (b3) or none (b4).
    // Example: thresholds -30, -20, -10 with ratings 0, 1, 2, 8 give 1 for v = -25.
    public static byte pickValue(int v, int t1, int t2, int t3, byte b1, byte b2, byte b3, byte b4) {
        int low = t1;
        int mid = t2;
        int high = t3;
        int swap;
        if (low > mid) {
            swap = low; low = mid; mid = swap;
        }
        if (mid > high) {
            swap = mid; mid = high; high = swap;
        }
        if (low > mid) {
            swap = low; low = mid; mid = swap;
        }
        if (v < low) {
            return b1;
        }
        if (v < mid) {
            return b2;
        }
        if (v < high) {
            return b3;
        }
        return b4;
    }

    // ---- catalog fields (entry id of a type table, as scaleValue reads them) ----

    // Field 2 of a type is the level it needs (compared with the limit node's counters[0]).
    public static int getCost(byte id, Node holder) {
        return scaleValue(id, 2, holder);
    }

    // Field `field` of type `type` in the venue's table (7..16 are the per-stat effects, 13 the
    // crowd hue).
    public static int getStat(byte type, int field, Node venue) {
        return scaleValue(type, field, venue);
    }

    // Field 17 of a type: how many crowd spots the venue shows for it.
    public static int spotCount(byte type, Node venue) {
        return scaleValue(type, 17, venue);
    }

    // Buildings of kind id among the cells of a list (kind 42: Cell[] in slots[1], count in flag).
    public static int countOfType(byte id, Node holder) {
        int count = 0;
        Cell[] cells = (Cell[]) holder.slots[1];
        for (int i = 0; i < holder.flag; i++) {
            if (getKind(cells[i]) == id) {
                count++;
            }
        }
        return count;
    }

    // A type is reachable when it is unlocked and its level is within the current limit.
    public static boolean isReachable(byte type, Node world) {
        return isIdAllowed(type, world) && getCost(type, world) <= getCurrentLimit(getCurrentView());
    }

    // Property `index` of a node (counters; attachEffect reads 4, 24 and 25, as isOwned does).
    public static int getValue(int index, Node node) {
        return node.counters[index];
    }

    // ---- timers and emitters ----

    // The clock every running timer hangs on: the main view's kind-176 clock (initMainView).
    private static Node mainClock() {
        Node view = (Node) currentNode.slots[0];
        if (view == null) {
            return null;
        }
        return (Node) view.slots[6];
    }

    // Starts a kind-162 timer: its own clock starts again from 0 and the timer is hung on the main
    // clock, which updates it every frame until it completes.
    public static void startTimer(Node timer) {
        Node clock = (Node) timer.slots[2];
        if (clock != null && clock.kind == 176) {
            clock.counters[0] = 0;
            clock.counters[2] = 0;
        }
        Node main = mainClock();
        if (main != null && main != clock) {
            java.util.Vector running = (java.util.Vector) main.slots[0];
            if (!running.contains(timer)) {
                running.addElement(timer);
            }
        }
    }

    // Takes a timer off the main clock; the clock drops the hole once its pass is over (flag).
    private static void stopTimer(Node timer) {
        Node main = mainClock();
        if (main == null) {
            return;
        }
        java.util.Vector running = (java.util.Vector) main.slots[0];
        int index = running.indexOf(timer);
        if (index >= 0) {
            running.setElementAt(null, index);
            main.flag = 1;
        }
    }

    // A kind-162 timer that has run its course stops (counters[1] = -1 disables completion) and
    // leaves the main clock; any other node is marked done (flag).
    public static void complete(Node node) {
        if (node.kind == 162) {
            node.counters[1] = -1;
            stopTimer(node);
            return;
        }
        node.flag = 1;
    }

    // Runs a label's own clock (the kind-185 label has advanceLabel instead).
    public static void advanceTimer(int dt, Node label) {
        label.update(0, dt);
    }

    // Kind-22 emitters (counters[0] emitted, counters[1] how many, -1 = no end; counters[2] period
    // and counters[3] countdown, as setDelay writes them; states[8] 0/1 waiting, 2 running, other
    // stopped).
    public static void setRepeatCount(int count, Node emitter) {
        emitter.counters[1] = count;
    }

    // One emission: the count goes up, and the emitter stops once it has emitted `limit` times.
    public static void spawn(int emitted, int limit, Node emitter) {
        emitter.counters[0] = emitted + 1;
        if (limit >= 0 && emitted + 1 >= limit) {
            emitter.states[8] = 3;
        }
        if (emitter.states.length >= 3) {
            computeBounds(emitter);
        }
    }

    // Ends an emitter (message -119/-125): it stops, and an unsuccessful end also takes the node it
    // showed (slots[6]) off the screen.
    public static void finish(boolean ok, Node emitter) {
        emitter.states[8] = 3;
        emitter.counters[3] = 0;
        if (!ok && (Node) emitter.slots[6] != null) {
            remove((Node) emitter.slots[6]);
        }
    }

    // The toggle's pressed and held flags (states[8], states[9]); states[7] is enabled.
    public static void setState(boolean pressed, boolean held, Node toggle) {
        toggle.states[8] = (short) (pressed ? 1 : 0);
        toggle.states[9] = (short) (held ? 1 : 0);
        computeBounds(toggle);
    }

    // Kind 113 shows a message (slots[0]) for 3000 ms: then it leaves the screen.
    public static void expire(Node node) {
        Node message = (Node) node.slots[0];
        if (message != null && message.getParent() != null) {
            remove(message);
        }
    }

    // Kind 132 shakes its two layers while counters[11] runs; then they come back to rest.
    public static void settle(Node node) {
        setOffset((short) 0, (short) 0, (Node) node.slots[23]);
        setOffset((short) 0, (short) 0, (Node) node.slots[22]);
    }

    // Kind 143 (the map board): the idle countdown (counters[0], running while states[8] is 0) has
    // run out; it stops until the board is used again.
    public static void timeout(Node board) {
        board.states[8] = 1;
        board.counters[0] = 0;
    }

    // Kind 158: the screen's countdown (counters[6]) has run out; its menu (slots[8]) closes.
    public static void onTimeUp(Node screen) {
        screen.counters[6] = 0;
        hide((Node) screen.slots[8]);
    }

    // Last step of a kind-158 set-up (execute cleared states[0]): the screen starts running.
    public static void finishSetup(Node screen) {
        screen.states[0] = 1;
    }

    // Third step of the kind-158 release: the screen stops running and its countdown is dropped.
    public static void releaseDone(Node screen) {
        screen.states[0] = 0;
        screen.counters[6] = 0;
    }

    // Kind 158: the result of a placement (3, 4 or 5) is the stage in states[1] (checkStage).
    public static void setResultState(byte result, Node screen) {
        screen.states[1] = result;
    }

    // Widgets with a child chain (kinds 49, 99, 143): the children run on the same clock.
    public static void updateEntity(int tick, int dt, Node node) {
        for (Node child = (Node) node.slots[3]; child != null; child = (Node) child.slots[0]) {
            child.update(tick, dt);
        }
    }

    // A clock (kind 176) stands still while its speed (counters[1], 16.16) is 0.
    public static boolean isFrozen(Node clock) {
        return clock.counters[1] == 0;
    }

    // A closing screen is done once none of its parts still waits in the deferred queue (hasLink).
    public static boolean isDone(Node screen) {
        return !hasLink(screen);
    }

    // ---- counting ----

    // Element count of a list or table: a cell list (kind 42) counts its cells (flag), a byte
    // buffer (kind 24) its length, other nodes counters[0]; text counts its characters, an int
    // table (mode != 0) its values, arrays their length.
    public static int countOf(Object object) {
        if (object == null) {
            return 0;
        }
        if (object instanceof Node) {
            Node node = (Node) object;
            if (node.kind == 42) {
                return node.flag;
            }
            return node.counters[0];
        }
        if (object instanceof Resource) {
            Resource resource = (Resource) object;
            if (resource.mode != 0) {
                return resource.length;
            }
            return stringLength(resource.bytes);
        }
        if (object instanceof byte[]) {
            return stringLength((byte[]) object);
        }
        if (object instanceof int[]) {
            return ((int[]) object).length;
        }
        if (object instanceof Object[]) {
            return ((Object[]) object).length;
        }
        return 0;
    }

    // Tokens of a kind-76 tokenizer (slots[1] text, slots[0] separator): separators plus one, none
    // for an empty text (readRecord then reads that many).
    public static int countRuns(Node tokens) {
        byte[] text = ((Resource) tokens.slots[1]).bytes;
        byte separator = ((Resource) tokens.slots[0]).bytes[0];
        int length = stringLength(text);
        if (length == 0) {
            return 0;
        }
        int count = 1;
        for (int i = 0; i < length; i++) {
            if (text[i] == separator) {
                count++;
            }
        }
        return count;
    }

    // Entries of a keyed list: the ListNode chain held in slots[7].slots[0].
    public static int countEntries(Node list) {
        int count = 0;
        for (ListNode entry = (ListNode) ((Node) list.slots[7]).slots[0]; entry != null; entry = entry.next) {
            count++;
        }
        return count;
    }

    // Counts what a filter iterator (attachView/applyFilter) still yields; the iterator is used
    // up.
    public static int getCount(Node iterator, Node head) {
        int count = 0;
        while (hasMore(iterator)) {
            nextItem(iterator);
            count++;
        }
        return count;
    }

    // Rows a list holds (counters[1]) and rows it shows at once (counters[0]).
    public static int getPopulation(Node list) {
        return list.counters[1];
    }

    public static int getCapacity(Node node) {
        return node.counters[0];
    }

    // Seed of a map (kind 71): one linear congruential step over the map's number.
    public static int mixValue(int seed, int value) {
        return seed * 1103515245 + value * 12345 + 1;
    }

    // ---- tasks and opcodes ----

    // The city runs the opcode of a finished dialog task (kinds 15, 17, 20, or the item a content
    // panel closes): the main play task (type 0) is queued again.
    public static void applyOpcode(Item item) {
        if (item != null && item.kind != 21) {
            setDirection((byte) 0, item);
        }
    }

    // runCommand code 11 (with the screen's city): the city's task node runs the opcode of its
    // current item.
    public static void dispatchOpcode(Node city) {
        applyOpcode((Item) getCalendar(city).slots[3]);
    }

    // The screen's current command (slots[11]) becomes a new one of type for the cell (null = none);
    // the old one is taken off the listeners and disposed, as runCommand does.
    public static void setTaskType(byte type, Cell cell, Node screen) {
        Command old = (Command) screen.slots[11];
        if (old != null) {
            removeListener(old, (Node) screen.slots[14]);
            old.dispose();
        }
        screen.slots[11] = new Command(screen, type, cell, 0);
    }

    // Cost of an owner entry: computeCost for the era of the current city (level 0 is the early
    // era).
    public static int computeOwnerCost(Node owner) {
        return computeCost(getStats(getCity()).counters[0] == 0, owner);
    }

    // After a new action starts, the map node (kind 49) recomputes its view on the next frame
    // (states[9] is its redraw flag).
    public static void computePercentage(Node map) {
        map.states[9] = 1;
    }

    // After the power changes, the screen's two icon texts are attached again (updateIcons only
    // re-attaches a changed id).
    public static void syncCount(Node screen) {
        screen.counters[8] = -1;
        screen.counters[7] = -1;
        updateIcons(screen);
    }

    // Status line of a kind-158 screen: the map's label (slots[10].slots[12]) shows the summary.
    public static void updateStatus(boolean shown, boolean refresh, Object summary, Node screen) {
        Node label = (Node) ((Node) screen.slots[10]).slots[12];
        if (summary instanceof Node) {
            label.slots[0] = summary;
        }
        label.flag = (short) (shown ? 1 : 0);
        if (refresh && label.states.length >= 3) {
            computeBounds(label);
        }
    }

    // Shop screen (kind 126): the selected type is kept in counters[0] and its picture (slots[13])
    // shows frame type.
    public static void updateTypeInfo(byte type, Node screen) {
        screen.counters[0] = type;
        loadSprite(type, (Node) screen.slots[13]);
    }

    // The "best type" mark (slots[27]) is shown for the type the player has not unlocked yet.
    public static void setTypeState(byte type, boolean best, Node screen) {
        setActive(best, (Node) screen.slots[27]);
    }

    // ---- values of single nodes ----

    // Fills a new option flag of the app state: id is its slot in the Flag[21] table (the caller
    // stores it at flag.index), the first count values are its table row and mode its style.
    public static void applyValue(int id, int[] values, int count, int mode, Flag flag) {
        flag.index = id;
        flag.values = new int[count];
        for (int i = 0; i < count; i++) {
            flag.values[i] = values[i];
        }
        flag.style = mode;
    }

    // A menu condition takes a child it found: the child is linked to the condition's node and the
    // menu is laid out again (as applyCondition does for its walk order).
    public static void applyValue(Node child, Condition owner) {
        linkNodes(child, owner.node);
        refreshLayout(getSibling(owner.node), owner.action);
    }

    // A meter (updateDemand) shows value as its frame (counters[0]).
    public static void applyValue(int value, Node meter) {
        assignValue(value, meter);
    }

    // A value widget (updateValue): its first child shows the text the context (a property bag)
    // keeps for the value, or the value in digits when there is none.
    public static void applyValue(short value, Object context, Node child) {
        Object text = null;
        if (context instanceof Node) {
            text = getEntry(value, (Node) context);
        }
        if (text instanceof Resource) {
            setText(new Resource((Resource) text, 0), child);
        } else {
            setText(new Resource(value, 0), child);
        }
    }

    // The frame (counters[0]) of a bar or sprite node, redrawn when it hangs in the tree.
    public static void assignValue(int value, Node node) {
        node.counters[0] = value;
        if (node.states.length >= 3) {
            computeBounds(node);
        }
    }

    public static void setProgress(int value, Node bar) {
        assignValue(value, bar);
    }

    public static void setCount(int count, Node node) {
        assignValue(count, node);
    }

    // Demand shown by a meter: the part (0..100) of the current entry's requirements not yet met.
    public static int getDemand(Node node) {
        return 100 - getCompletionPercent(getCurrentTop());
    }

    // The owner widget a screen gets from prepareSlot keeps the screen as its owner (slots[4]).
    public static void bindOwner(Node screen, Node owner) {
        setOwner(screen, owner);
    }

    // The settings node (kind 68, app state slots[8]): active is the value setCurrentValue writes,
    // flag the width picked from the table in slots[0].
    public static short getNodeValue(Node settings) {
        return settings.active;
    }

    public static int indexOfState(short value, Node settings) {
        short[] table = (short[]) settings.slots[0];
        for (int i = 0; i < table.length; i++) {
            if (table[i] == value) {
                return i;
            }
        }
        return -1;
    }

    // The effective sound status behind the "automatic" setting (2): 2 while the sound settings
    // (kind 189) are enabled, else 0.
    public static short getStatus() {
        if (getSettings().flag != 0) {
            return 2;
        }
        return 0;
    }

    // Kind a view's target node stands for (computeRate gives 116 or 142 otherwise).
    public static int getSourceValue(Node target) {
        return target.kind;
    }

    // Row height of a list row: its height (active).
    public static short getShortValue(Node row) {
        return getHeight(row);
    }

    // x and y of a node's picture, the twins of getTimerValue: kind 63 keeps them in states[0..1],
    // a list (kind 22) scrolls its content (slots[6]), and other nodes move the first child of
    // slots[5].
    public static short getDefaultValue(Node node) {
        switch (node.kind) {
            case 22:
                return getX((Node) node.slots[6]);
            case 63:
                return node.states[0];
            default:
                return getX(getChild(0, (Node) node.slots[5]));
        }
    }

    public static void setShortValue(short y, Node node) {
        if (node.kind == 63) {
            setPosition(node.states[0], y, node);
            return;
        }
        Node child = getChild(0, (Node) node.slots[5]);
        setPosition(getX(child), y, child);
    }

    // Index of the first venue tile not yet done (progress slots[0]); 9 when all are done.
    public static int getStatusCode(Node widget) {
        boolean[] done = (boolean[]) getProgress(getRoot()).slots[0];
        for (int i = 0; i < done.length; i++) {
            if (!done[i]) {
                return i;
            }
        }
        return 9;
    }

    // Event of a cell that has just been finished (state 2): the kinds that must be unlocked first
    // announce themselves by their kind; all others post nothing (0).
    public static byte getStateCode(Cell cell) {
        if (cell.state == 2 && isLocked(cell)) {
            return getKind(cell);
        }
        return 0;
    }

    // One simulation step of a building: its timer runs and the share it was given
    // (distributeAmount) is added to its progress.
    public static void process(Cell cell, Node map) {
        cell.timer++;
        cell.progress += cell.allocated;
    }

    // The shared int scratch table goes back to 0.
    public static void resetCounters() {
        for (int i = 0; i < counters.length; i++) {
            counters[i] = 0;
        }
    }

    // Puts a node back to its first step: its frame or step counter (counters[0]) and, for the
    // placed objects (Node(x, y, code)), their two phase counters (counters[3..4]).
    public static void resetState(Node node) {
        if (node.counters.length > 0) {
            node.counters[0] = 0;
        }
        if (node.counters.length >= 6) {
            node.counters[3] = 0;
            node.counters[4] = 0;
        }
    }

    // The state flag of a node (a byte buffer's "expanded" mark, as writeNode saves it; a child of
    // releaseChildren is cleared).
    public static void updateState(boolean on, Node node) {
        node.flag = (short) (on ? 1 : 0);
    }

    // After its bars are set the statistics view (slots[0]) redraws.
    public static void updateStatistics(Node node) {
        ((Node) node.slots[0]).refresh();
    }

    // The "157 group" (kinds 56, 90, 157): no children yet, the resource pack for id in slots[7]
    // (as resetBuffer does for the 103 group), no frame.
    public static void initState(int id, Node node) {
        node.counters[0] = 0;
        node.slots[6] = null;
        node.slots[7] = id != 0 ? lookupSlot(id) : null;
        node.slots[8] = null;
    }
