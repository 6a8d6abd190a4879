import java.util.Vector;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class CityRules {

    // Moves a list by one step: scrolls a free list, or steps the selection of a carousel (kind 120)
    public static void moveSelection(int direction, boolean apply, Node list) {
        if (list.kind != 120) {
            int target = -1;
            short[] offset = new short[2];
            Node[] items = (Node[]) list.slots[4];
            // Forward looks for the first selectable item that lies past the viewport on the
            // scroll axis, and backward for the last one that lies before it. states[7] chooses
            // the vertical or horizontal axis.
            if (direction == 1) {
                for (int i = 0; i < list.counters[1]; i++) {
                    CityRules.computeOffset(offset, items[i], true, (Node) list.slots[7]);
                    if ((list.states[7] != 0 && offset[1] > 0 || list.states[7] == 0 && offset[0] > 0) && isSelectable(items[i])) {
                        target = i;
                        break;
                    }
                }
            } else {
                for (int i = list.counters[1] - 1; i >= 0; i--) {
                    CityRules.computeOffset(offset, items[i], false, (Node) list.slots[7]);
                    if ((list.states[7] != 0 && offset[1] < 0 || list.states[7] == 0 && offset[0] < 0) && isSelectable(items[i])) {
                        target = i;
                        break;
                    }
                }
            }
            if (target >= 0) {
                short step = list.states[9];
                short room;
                // room is how far the list can still scroll in this direction, so the scroll never
                // runs past either end of the content.
                if (direction < 0) {
                    room = CityRules.getScrollOffset(list);
                } else {
                    room = (short) (CityRules.getContentSize(list) - (CityRules.getScrollOffset(list) + CityRules.getViewportSize(list)));
                }
                // A positive step in states[9] means fixed-step scrolling, capped by room. For
                // example, step 20 with room 12 scrolls 12.
                if (step > 0) {
                    short amount;
                    if (step > room) {
                        amount = room;
                    } else {
                        amount = step;
                    }
                    short delta = (short) (amount * direction);
                    if (list.states[7] != 0) {
                        CityRules.scrollBy((short) 0, delta, (Node) list.slots[7]);
                    } else {
                        CityRules.scrollBy(delta, (short) 0, (Node) list.slots[7]);
                    }
                } else {
                    Node item = items[target];
                    // Items of kind 106 are scrolled vertically by their own extent, capped by
                    // room. Any other item is scrolled into view.
                    if (item != null && CityRules.isKindOf(item.kind, (short) 106)) {
                        short extent = CityRules.getItemExtent(items[target]);
                        if (extent > room) {
                            extent = room;
                        }
                        CityRules.scrollBy((short) 0, (short) (direction * extent), (Node) list.slots[7]);
                    } else {
                        Node view = (Node) list.slots[7];
                        moveToward(items[target], direction == 1, view);
                    }
                }
                invalidate(list);
                CityRules.sendMessage(list, -111, 0, list);
            }
            return;
        }
        // Carousel branch: the index steps from the current selection, counters[2], and visits
        // items around the list.
        int start = list.counters[2];
        int index = start;
        int count = list.counters[1];
        short wrap = list.states[10];
        short skipHidden = list.states[11];
        do {
            index += direction;
            int unwrapped = index;
            if (index < 0) {
                index = count - 1;
            }
            if (index >= count) {
                index = 0;
            }
            // With wrap on, the loop stops after one full cycle, so a carousel with every item
            // hidden ends back at its start index.
            if (wrap != 0) {
                if (index == start) {
                    break;
                }
            } else if (index != unwrapped) {
                index = unwrapped - direction;
                if (skipHidden != 0 && ((Node[]) list.slots[4])[index].states[7] == 0) {
                    index = list.counters[2];
                }
                break;
            }
        } while (skipHidden != 0 && ((Node[]) list.slots[4])[index].states[7] == 0);
        // When applying, any pending selection is first dropped back to the committed one,
        // counters[3], so selectItem moves from a consistent state.
        if (apply) {
            if (list.counters[3] != list.counters[2]) {
                list.counters[2] = list.counters[3];
            }
            CityRules.selectItem(index, true, true, false, list);
            return;
        }
        list.counters[2] = index;
    }

    // Hierarchy Node Creation
    public static Node findOrCreate(int typeId, short id, int value, Node parent) {
        // A type splits into at most nine sub-levels, and each is resolved recursively before this
        // group is registered.
        int[] levels = new int[9];
        int levelCount = mapTileFrames(typeId, levels, id, parent);
        Node found = getEntry(typeId, parent);
        Node entry = found;
        boolean exists = found != null && CityRules.hasSettings(found);

        Node group;
        if (!exists) {
            Node owner = (Node) parent.slots[0];
            // The base index comes from bits 15–29 of the type id, and the child index from its
            // low 15 bits.
            int base = extractBits(typeId, 1073709056, 15);
            int extra = 0;
            // When the sign bit is set, the type is id-specific: the id's index is added to the
            // base, and the entry is flagged.
            if ((typeId & 0x80000000) != 0) {
                extra = findIndex(id, (Node) ((Node) CityRules.getRoot().slots[10]).slots[8]);
            }
            Node created = new Node(133);
            created.slots[0] = owner;
            created.active = (short) (base + extra);
            group = created;
            created.counters[5] = levelCount;
            created.slots[2] = new Node[created.counters[5]];
        } else {
            group = (Node) found.slots[0];
        }

        int flagged = 0;
        for (int l = 0; l < levelCount; l++) {
            Node processedChild = findOrCreate(levels[l], id, value, parent);
            // Only a newly made group records its sub-groups. An existing group keeps the links it
            // already has.
            if (!exists) {
                ((Node[]) group.slots[2])[l] = (Node) processedChild.slots[0];
            }
            if (processedChild.flag != 0) {
                flagged++;
            }
        }

        if (!isPure(group) && !hasLink(group)) {
            // Under a parent with flag 0, registration is deferred by queuing on currentNode.
            // Either way the group's flag is set first, so it is not registered twice.
            boolean deferred = parent.flag == 0;

            // Memory pressure check
            if (active) {
                Runtime.getRuntime().gc();
            }

            if (deferred) {
                Vector queue = (Vector) currentNode.slots[4];
                group.flag = 1;
                queue.addElement(group);
            } else {
                group.flag = 1;
                CityRules.register(group);
            }
        }

        if (!exists) {
            int nodeIndex = extractBits(typeId, 32767, 0);
            Node nodeChild = ((Node[]) parent.slots[1])[nodeIndex];

            if (nodeChild == null) {
                nodeChild = new Node(152);
                ((Node[]) parent.slots[1])[nodeIndex] = nodeChild;
            }

            nodeChild.slots[0] = group;
            nodeChild.counters[0] = typeId;

            setValue(id, nodeChild);

            if ((typeId & 0x80000000) != 0) {
                nodeChild.flag = 1;
            }

            entry = nodeChild;
        }

        // This counts how often the entry is referenced. An entry becomes flagged when any of its
        // sub-levels is flagged.
        entry.counters[1] = entry.counters[1] + 1;
        if (flagged > 0) {
            entry.flag = 1;
        }

        return entry;
    }

    // GUI and Layout Logic
    public static void buildLayout(Node node) {
        Node pl = (Node) ((Node) node.slots[3]).slots[0];
        Node pl1 = (Node) ((Node) CityRules.getRoot().slots[10]).slots[16];

        Resource dash = new Resource(toBytes("-"), 0);
        Resource totalText = new Resource(dash, 0);
        Resource ratingText = new Resource(dash, 0);
        Resource valueText = new Resource(dash, 0);
        Resource countText = new Resource(dash, 0);
        Resource levelText = new Resource(dash, 0);

        // Sum of the three values, or -1 if any of them is missing
        int total = 0;

        for (int i = 0; i < 3; i++) {
            if (((int[]) pl1.slots[0])[i] == -1) {
                total = -1;
                break;
            }

            total += ((int[]) pl1.slots[0])[i];
        }

        int i0 = 0;

        while (i0 < 3) {
            int i1 = ((int[]) pl1.slots[0])[i0];
            Node nodeChild = (Node) CityRules.getEntry(7 + i0, pl);

            if (i1 != -1) {
                CityRules.setText(new Resource(i1, 0), nodeChild);
            } else {
                CityRules.setText(new Resource(dash, 0), nodeChild);
            }

            i0++;
        }

        int i3 = pl1.counters[0];
        int i4 = pl1.counters[4];
        int i5 = pl1.counters[3];
        int i6 = pl1.counters[1];

        if (total != -1) {
            CityRules.copyResource(new Resource(total, 0), totalText);
        }

        if (i3 != -1) {
            int i7 = -1;

            // The value is mapped onto rating resources 23–29 in bands. Values outside 0–200 leave
            // i7 at -1.
            if (i3 >= 0 && i3 <= 25) {
                i7 = 23;
            } else if (i3 >= 26 && i3 <= 50) {
                i7 = 24;
            } else if (i3 >= 51 && i3 <= 80) {
                i7 = 25;
            } else if (i3 >= 81 && i3 <= 120) {
                i7 = 26;
            } else if (i3 >= 121 && i3 <= 150) {
                i7 = 27;
            } else if (i3 >= 151 && i3 <= 175) {
                i7 = 28;
            } else if (i3 >= 176 && i3 <= 200) {
                i7 = 29;
            }

            CityRules.copyResource((Resource) CityRules.getEntry(i7, pl), ratingText);
        }

        if (i5 != -1) {
            CityRules.copyResource(new Resource(i5, 0), valueText);
        }

        if (i4 != -1) {
            CityRules.copyResource(new Resource(i4, 0), countText);
        }

        if (i6 != -1) {
            int i8 = -1;

            // Level 0 maps to resource 30, level 1 to 31, and levels 2 and 3 both map to 32. Any
            // other level keeps -1.
            if (i6 == 0) {
                i8 = 30;
            } else if (i6 == 1) {
                i8 = 31;
            } else if (i6 == 2 || i6 == 3) {
                i8 = 32;
            }

            CityRules.copyResource((Resource) CityRules.getEntry(i8, pl), levelText);
        }

        Node nodeChild1 = (Node) CityRules.getEntry(6, pl);
        Node nodeChild2 = (Node) CityRules.getEntry(12, pl);
        Node nodeChild3 = (Node) CityRules.getEntry(10, pl);
        Node nodeChild4 = (Node) CityRules.getEntry(11, pl);
        Node nodeChild5 = (Node) CityRules.getEntry(5, pl);

        CityRules.setText(totalText, nodeChild1);
        CityRules.setText(ratingText, nodeChild2);
        CityRules.setText(valueText, nodeChild3);
        CityRules.setText(countText, nodeChild4);
        CityRules.setText(levelText, nodeChild5);
        CityRules.layoutChildren((Node) node.slots[8], null, true);

        Node nodeChild6 = (Node) node.slots[10];

        // The child in slot 10 is flagged according to whether the laid-out content in slot 8
        // overflows.
        setFlagRecursive(isOverCapacity((Node) node.slots[8]), nodeChild6);
    }

    // Player Management
    private static void updatePlayer(Node node) {
        Node buildingChild = (Node) node.slots[0];

        if (CityRules.getPlayerState(buildingChild) == 200 && ((Player) buildingChild.slots[2] != null || CityRules.startPlayer(buildingChild))) {
            Node world = getSettings();
            boolean count = true;
            boolean playerRecord = false;

            while (!playerRecord) {
                CityRules.acquireLock();

                attempt: {
                    try {
                        // 300 is Player.PREFETCHED
                        if (((Player) buildingChild.slots[2]).getState() != 300) {
                            Node buildingChild0 = (Node) world.slots[0];
                            String s = (String) buildingChild.slots[1];
                            boolean count0 = count;
                            int best = Integer.MAX_VALUE;
                            int bestIndex = -1;
                            Node[] activeRecord = (Node[]) buildingChild0.slots[0];

                            CityRules.acquireLock();

                            int i1 = 0;

                            // Take a free channel, or else evict the one with the lowest score
                            while (true) {
                                int slot;

                                pick: {
                                    // Four channel slots are scanned. An occupied slot is scored
                                    // by its stamp, plus 1879048192 when it holds a different
                                    // source string, so a record with the same source is always
                                    // evicted before any other.
                                    if (i1 < 4) {
                                        if (activeRecord[i1] != null) {
                                            int j = ((int[]) buildingChild0.slots[1])[i1];
                                            int j0;

                                            // This is a reference comparison, so only the
                                            // identical String object counts as the same source,
                                            // not an equal copy.
                                            if ((String) activeRecord[i1].slots[1] == s) {
                                                j0 = 0;
                                            } else {
                                                j0 = 1879048192;
                                            }

                                            int score = j + j0;
                                            if (score < best) {
                                                best = score;
                                                bestIndex = i1;
                                            }

                                            i1++;
                                            continue;
                                        }

                                        // After a failed attempt, count is false, so empty slots
                                        // are skipped and the player has to evict an occupied
                                        // channel instead of taking a free one.
                                        if (!count0) {
                                            i1++;
                                            continue;
                                        }

                                        CityRules.decrementCounter();
                                        slot = i1;
                                    } else if (bestIndex != -1) {
                                        Node record0 = activeRecord[bestIndex];

                                        // Only the first side config is checked. If it holds the
                                        // chosen record, that record is unlinked and deallocated
                                        // instead of closed, and two counter releases balance the
                                        // extra lock taken here.
                                        for (int i2 = 0; i2 < 1; i2++) {
                                            if (((Config) ((Config[]) getSettings().slots[1])[i2].building.slots[1]).node == record0) {
                                                CityRules.acquireLock();

                                                try {
                                                    CityRules.unlinkFrom(record0, (Node) getSettings().slots[0]);
                                                    ((Player) record0.slots[2]).deallocate();
                                                } catch (Throwable throwable) {
                                                }

                                                CityRules.decrementCounter();
                                                CityRules.decrementCounter();

                                                slot = bestIndex;
                                                break pick;
                                            }
                                        }

                                        if (record0.kind != 11) {
                                            CityRules.closeStream(record0);
                                        } else {
                                            CityRules.releaseBuffer(record0);
                                        }

                                        CityRules.decrementCounter();
                                        slot = bestIndex;
                                    } else {
                                        CityRules.decrementCounter();
                                        slot = bestIndex;
                                    }
                                }

                                // A slot of -1 means no channel was free and there was nothing to
                                // evict, so the player is not prefetched.
                                if (slot == -1) {
                                    break;
                                }

                                ((Player) buildingChild.slots[2]).prefetch();

                                Node buildingChild1 = (Node) world.slots[0];

                                CityRules.acquireLock();

                                ((Node[]) buildingChild1.slots[0])[slot] = buildingChild;
                                // Each new occupant gets the next value of a running stamp, so
                                // older channels carry lower stamps and are evicted first. For
                                // example, stamps 5, 9, 7, 8 make slot 0 the victim.
                                int[] stamps = (int[]) buildingChild1.slots[1];
                                int stamp = buildingChild1.counters[0];
                                buildingChild1.counters[0] = stamp + 1;
                                stamps[slot] = stamp;

                                CityRules.decrementCounter();

                                break attempt;
                            }
                        }

                        playerRecord = true;
                    } catch (Throwable throwable1) {
                        // A throw during prefetch or eviction leaves playerRecord false, so the
                        // outer loop tries again with free slots disallowed.
                        count = false;
                    }
                }

                // Each pass of the retry loop takes the lock once at its top and gives it back
                // here, including when it exits by break.
                CityRules.decrementCounter();
            }
        }

        CityRules.acquireLock();

        try {
            if (CityRules.getPlayerState(buildingChild) == 300 && node.active == 0 && !isActiveState(getSettings())) {
                try {
                    CityRules.acquireLock();

                    VolumeControl audioControl = (VolumeControl) ((Player) ((Node) node.slots[0]).slots[2]).getControl("VolumeControl");

                    if (audioControl != null) {
                        // The node level and the side level both look like values from 0 to 255,
                        // and their product is scaled to a 0–100 volume. For example, 255 × 100 ×
                        // 255 / 65025 = 100, and 128 × 100 × 255 / 65025 = 50.
                        audioControl.setLevel(node.states[1] * 100 * getSettings().states[1] / 65025);
                    }

                    CityRules.decrementCounter();
                } catch (Exception exception) {
                }

                // The start flag is cleared before start() is called. If start throws, the flag is
                // still cleared.
                if (node.states[0] != 0) {
                    node.states[0] = 0;
                }

                ((Player) buildingChild.slots[2]).start();
            }
        } catch (Throwable throwable2) {
        }

        CityRules.decrementCounter();
    }

    public static void updateColors(Node city) {
        Node buildingChild = (Node) ((Node) city.slots[7]).slots[0];
        Node widget = (Node) city.slots[12];
        short[] array = makePair(CityRules.getRectWidth(widget), CityRules.getHeight(widget));

        // States[7] switches between the two layouts. Each widget's width and position is set for
        // that layout.
        CityRules.setStateValues(array[0], (short) (city.states[7] != 0 ? 180 : 142), widget);

        Node buildingChild0 = (Node) city.slots[8];
        Node widget0 = (Node) city.slots[8];
        short[] array0 = makePair(CityRules.getRectWidth(widget0), CityRules.getHeight(widget0));

        CityRules.setStateValues(array0[0], (short) (city.states[7] != 0 ? 180 : 142), buildingChild0);

        Node buildingChild1 = (Node) city.slots[10];
        short[] array1 = makePair(CityRules.getRectWidth(buildingChild1), CityRules.getHeight(buildingChild1));

        CityRules.setStateValues(array1[0], (short) (city.states[7] != 0 ? 117 : 78), buildingChild1);

        Node widget1 = (Node) CityRules.getEntry(4, buildingChild);
        short[] array2 = makePair(CityRules.getRectWidth(widget1), CityRules.getHeight(widget1));

        CityRules.setStateValues(array2[0], (short) (city.states[7] != 0 ? 117 : 78), widget1);

        Node widget2 = (Node) CityRules.getEntry(3, buildingChild);
        short short0 = CityRules.getX(widget2);

        setPosition(short0, (short) (city.states[7] != 0 ? 152 : 114), widget2);
        centerIn((short) 0, (short) 0, CityRules.getRectWidth((Node) city.slots[8]), CityRules.getHeight((Node) city.slots[8]), widget);
    }

    public static boolean handleKey(Node node, int key, int width, Node segment) {
        boolean result = false;
        short kind;

        kind = (short) segment.kind;
        switch (kind) {
            case 86:
                result = CityRules.handleMessage(node, (int) key, (int) width, (Node) segment);
                break;
            case 93:
                // Keys -121 to -119 with width 5 toggle the flag. The flag is false only for -121.
                if (key >= -121 && key <= -119 && width == 5) {
                    setToggle(((boolean) (key != -121)), (Node) segment);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case 120:
                switch (key) {
                    // The case falls through to default, so after the matching item is selected,
                    // the event is still passed on. Setting the index to counters[1] ends the loop
                    // early.
                    case -124: {
                        for (int selectionCount = 0; selectionCount < segment.counters[1]; selectionCount++) {
                            if (CityRules.isInChain(node, CityRules.getChildAt(selectionCount, (Node) segment))) {
                                CityRules.selectIndex(selectionCount, true, (Node) segment);
                                CityRules.sendMessage((Node) segment, (int) -111, (int) width, (Node) segment);
                                selectionCount = segment.counters[1];
                            }
                        }
                    }
                    default:
                        result = CityRules.handleMessage(node, (int) key, (int) width, (Node) segment);
                        break;
                }
                break;
            case 47:
                switch (key) {
                    case -118:
                        Node start = null;

                        Node left = node;

                        Node right = left;

                        setContainer(start, right);

                        result = true;
                        break;
                    case -117: {
                        Node root = CityRules.getRoot();
                        byte region = (byte) root.states[10];
                        Node prev = region == 1 ? (Node) root.slots[5] : (Node) segment.slots[4];
                        Node next = null;
                        if (prev != null) {
                            if (segment.getParent() == null) {
                                next = prev.getParent();
                            }
                            if (region == 1) {
                                CityRules.sendMessage(prev, (int) -116, (int) -1, (Node) segment);
                                root.slots[5] = segment;
                            } else if (region == 2) {
                                setContainer(null, prev);
                            }
                            if (next != null) {
                                setContainer(next, segment);
                            }
                        }
                        root.counters[1] = 0;
                        linkNeighbours((Node) segment);
                        root.states[10] = 0;
                        result = true;
                        break;
                    }
                    case -116: {
                        Node temp;
                        // The chain is walked from node to segment, and each slots[4] link is
                        // cleared before -118 is sent. This is why the next node has to be read
                        // into temp first.
                        for (Node current = node; current != segment; current = temp) {
                            temp = (Node) current.slots[4];
                            current.slots[4] = null;
                            CityRules.sendMessage(current, (int) -118, (int) -1, temp);
                        }
                        result = true;
                        break;
                    }
                    case -115:
                        if ((Node) segment.slots[4] != null) {
                            setContainer(null, (Node) segment);
                            CityRules.sendMessage((Node) node, (int) key, (int) width, (Node) segment.slots[4]);
                        } else {
                            // When there is no parent link, this segment becomes the root's
                            // current node in slots[5]. The event then goes on to the next linked
                            // node, or the chain is closed when there is none.
                            Node root = CityRules.getRoot();
                            CityRules.sendMessage((Node) root.slots[5], (int) -116, (int) -1, (Node) segment);
                            root.slots[5] = segment;
                            root.states[10] = 0;
                            Node root1 = CityRules.getRoot();
                            Node current = (Node) root1.slots[5];
                            Node nodeChild = (Node) current.slots[4];
                            if (nodeChild != null) {
                                Node root2 = CityRules.getRoot();
                                root2.states[10] = 1;
                                linkNeighbours(root2);
                                CityRules.sendMessage((Node) ((Node) root2.slots[5]), (int) -117, (int) -3, (Node) nodeChild);
                            } else {
                                linkNeighbours(root1);
                                root1.slots[5] = null;
                                setContainer(null, current);
                            }
                        }
                        result = true;
                        break;
                    default:
                        result = false;
                        break;
                }
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    public static void updateIcons(Node target) {
        Node buildingChild = (Node) CityRules.getFirstChild(CityRules.getCity());
        byte b0 = (byte) buildingChild.states[0];
        byte b1 = -1;

        // Icons are updated only while the first child's state is -1.
        if (b0 != b1) {
            return;
        }

        Command item = (Command) target.slots[12];
        Command record = (Command) target.slots[14];
        Command memoryRecord = (Command) target.slots[11];
        Command memoryBuffer = (Command) target.slots[13];
        Palette closed = getActivePalette();
        int i = 65;
        int i0 = 55;

        // Icon priority follows the order of the command slots 12, 14, 11, 13, then the palette
        // state. A pending flag always forces icon 54.
        if (item != null) {
            i = (int) (CityRules.pickIconId(item));
            i0 = (int) (CityRules.pickAltIconId(item));
        } else if (record != null) {
            i = (int) (CityRules.pickIconId(record));
            i0 = (int) (CityRules.pickAltIconId(record));
        } else if (memoryRecord != null) {
            i = CityRules.hasValidBuilding(closed) ? 68 : 69;
            i0 = 59;
        } else if (memoryBuffer != null) {
            i = isAllowed(memoryBuffer) ? (2 == memoryBuffer.level || (CityRules.anyFlagSet((Node) target.slots[9])) ? CityRules.pickIconId(memoryBuffer) : 54) : 54;
            i0 = 59;
        } else if (CityRules.hasValidBuilding(closed)) {
            i = 62;

            if ((Command) target.slots[15] != null) {
                i0 = 59;
            }
        } else if (1 != closed.variant && 2 != closed.variant) {
            if ((Command) target.slots[15] != null) {
                i = 62;
                i0 = 59;
            }
        } else {
            i = CityRules.isEnabled(closed) ? 67 : 54;
            i0 = 66;
        }

        if (CityRules.hasPendingFlag(buildingChild)) {
            i = 54;
        }

        // A resource is attached again only when its icon id changes, but the flags are reapplied
        // on every call.
        if (target.counters[8] != i) {
            target.counters[8] = i;

            Resource resource = (Resource) CityRules.getEntry(i, (Node) target.slots[4]);

            CityRules.setText(resource, (Node) target.slots[6]);
        }

        CityRules.setFlag(-59, (Node) target.slots[6]);

        if (target.counters[7] != i0) {
            target.counters[7] = i0;

            Resource resource0 = (Resource) CityRules.getEntry(i0, (Node) target.slots[4]);

            CityRules.setText(resource0, (Node) target.slots[5]);
        }

        CityRules.setFlag(-13, (Node) target.slots[5]);
    }

    // Save and Load
    public static void loadRecord(Resource resource, byte type, int index, boolean append, Node target) {
        target.slots[1] = new byte[4];
        target.active = type;
        target.counters[3] = -1;

        Resource local = new Resource(resource, 0);
        target.slots[2] = local;

        switch ((byte) target.active) {
            case 0:
                // The size is the size of the last record ID. If opening fails, counters[3] stays
                // -1 and nothing is loaded.
                if (target.counters[3] < 0) {
                    Resource local0 = (Resource) target.slots[2];
                    int itemCount = 0;
                    RecordStore store = null;

                    try {
                        // The store is opened with create set to true, so a store that is missing
                        // is created empty and yields no size.
                        store = RecordStore.openRecordStore(CityRules.toAsciiString(local0), true);
                        itemCount = store.getRecordSize(store.getNextRecordID() - 1);
                    } catch (Throwable throwable) {
                    }

                    try {
                        if (store != null) {
                            store.closeRecordStore();
                        }
                    } catch (Throwable throwable0) {
                    }

                    // A zero-size record leaves counters[3] at -1, so no buffer is allocated and
                    // flag ends up 0.
                    if (itemCount > 0) {
                        target.counters[3] = itemCount;
                    }
                }

                target.counters[0] = target.counters[3];

                if (target.counters[0] > 0) {
                    target.slots[0] = new byte[target.counters[0]];
                }

                if ((byte[]) target.slots[0] != null) {
                    byte[] b = CityRules.readRecordBytes((Resource) target.slots[2], null, 0, false);

                    target.slots[0] = b;

                    int length;

                    if ((byte[]) target.slots[0] == null) {
                        length = -1;
                    } else {
                        target.counters[0] = ((byte[]) target.slots[0]).length;
                        target.counters[3] = target.counters[0];
                        length = target.counters[0];
                        target.counters[2] = length;
                        target.counters[1] = CityRules.getHeaderSize();
                    }

                    if (length != -1) {
                        int flag;

                        // The record is valid when the stored checksum matches the payload after the header
                        if (target.counters[3] > CityRules.getHeaderSize()) {
                            // The read position is reset to 0 to read the stored checksum from the
                            // header, then set back to the payload start.
                            int sum = (int) CityRules.checksum((byte[]) target.slots[0], CityRules.getHeaderSize(), target.counters[2] - CityRules.getHeaderSize());

                            target.counters[1] = 0;

                            int i1 = CityRules.readInt(target);

                            target.counters[1] = CityRules.getHeaderSize();
                            flag = sum == i1 ? 1 : 0;
                        } else {
                            flag = 0;
                        }

                        target.flag = (short) flag;

                        return;
                    }
                }

                target.flag = 0;
                return;
            case 1:
            // Types 1 and 2 allocate a write buffer of header plus index bytes, with every
            // position set just after the header.
            case 2: {
                int header = CityRules.getHeaderSize();
                target.counters[0] = index + header;
                target.slots[0] = new byte[target.counters[0]];
                target.counters[3] = header;
                target.counters[1] = header;
                target.counters[2] = header;
                target.flag = 1;
                break;
            }
            default:
                break;
        }
    }
}
