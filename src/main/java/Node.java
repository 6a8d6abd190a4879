public class Node {
    public short active;

    public Object[] slots;
    public short[] states;
    public short flag;

    public int[] counters;

    // Initialises this node's layout and child slots according to its type code
    public Node(int x, int y, int code) {
        // Codes 26, 154 and 188 share code 51's setup and pass 51, not their own code, as the
        // action id. Codes 75 and 183 do the same with 75, and unknown codes fall back to id 116.
        switch (code) {
            case 26:
            case 51:
            case 154:
            case 188:
                // Grouped placement is used with an initAction third argument of 0, 1 or 2 and a
                // fourth of 7, 8 or 9, while movable and fixed placement here use a fourth
                // argument of 6, apart from code 69 (7) and code 158 (9).
                CityRules.initType((short) 51, 10, 0, 7, this);
                CityRules.placeGrouped(x, y, this);
                break;
            case 59:
            {
                CityRules.initType((short) 59, 12, 0, 7, this);
                CityRules.placeGrouped(x, y, this);
                Node child = new Node(true, true);
                slots[11] = child;
                // Each child built from (true, true) or (false, 118) is passed to flushPurchase
                // with this node straight after it is stored, and always in that order.
                CityRules.attach((Node) slots[11], this);
                child = new Node(false, 118);
                slots[10] = child;
                CityRules.attach((Node) slots[10], this);
                break;
            }
            case 75:
            case 183:
                CityRules.initType((short) 75, 9, 0, 6, this);
                CityRules.placeMovable(x, y, this);
                active = 1;
                break;
            case 96:
                CityRules.initType((short) 96, 8, 0, 6, this);
                CityRules.placeMovable(x, y, this);
                active = 1;
                break;
            case 124:
                CityRules.initType((short) 124, 8, 0, 6, this);
                CityRules.setCounter(x, y, this);
                break;
            case 174:
                CityRules.initType((short) code, 8, 0, 6, this);
                CityRules.placeMovable(x, y, this);
                break;
            case 161:
            case 165:
            {
                CityRules.initType((short) code, 11, 0, 6, this);
                CityRules.placeMovable(x, y, this);
                active = 1;
                Node child = new Node(true, true);
                slots[10] = child;
                CityRules.attach((Node) slots[10], this);
                child = new Node(false, 118);
                slots[9] = child;
                CityRules.attach((Node) slots[9], this);
                break;
            }

            case 69:
            {
                // All three children are stored before any of them is passed to flushPurchase. The
                // slot 10 child from Node(190) is flushed too, unlike the Node(190)-style children
                // in cases 79 and 115.
                CityRules.initType((short) code, 16, 0, 7, this);
                CityRules.placeMovable(x, y, this);
                active = 1;
                Node child = new Node(false, 118);
                slots[9] = child;
                child = new Node(190);
                slots[10] = child;
                child = new Node(true, true);
                slots[12] = child;
                CityRules.attach((Node) slots[9], this);
                CityRules.attach((Node) slots[10], this);
                CityRules.attach((Node) slots[12], this);
                break;
            }
            case 115:
            {
                CityRules.initType((short) code, 19, 1, 8, this);
                CityRules.placeGrouped(x, y, this);
                
                // These slots are cleared and then replaced with fresh arrays. Only slot 14's six
                // Resource entries are filled here, so slots 12, 13, 17 and 18 start out with null
                // elements.
                slots[14] = null;
                slots[13] = null;
                slots[12] = null;
                slots[18] = null;
                slots[17] = null;
                slots[14] = new Resource[6];
                slots[13] = new Resource[6];
                // counters[7] is set to -1 here, and case 158 sets counters[7] and counters[8] to
                // -1 too.
                counters[7] = -1;
                slots[12] = new Node[5];
                slots[18] = new Node[5];
                slots[17] = new Node[7];

                Node child = new Node(true, true);
                slots[16] = child;

                // Unlike cases 59, 161 and 69, slot 10 gets a Node(118) child rather than a
                // Node(false, 118) one.
                child = new Node(118);
                slots[10] = child;
                for (int i = 0; i < 6; i++) {
                    ((Resource[]) slots[14])[i] = new Resource(0);
                }
                CityRules.attach((Node) slots[16], this);
                CityRules.attach((Node) slots[10], this);
                break;
            }
            case 79:
            {
                CityRules.initType((short) code, 15, 0, 6, this);
                CityRules.setCounter(x, y, this);
                slots[10] = null;
                // This reads slots[10] of the root node and then slot 5 of that node, so the root
                // must already be built, with a node in slots[10] whose slots[5] holds a Node.
                // Otherwise the casts or the lookup fail.
                Object object = CityRules.getRoot();
                Node source = (Node) ((Node) object).slots[10];
                Node child = (Node) source.slots[5];
                slots[8] = child;
                child = new Node(143);
                slots[13] = child;
                child = new Node(39);
                slots[14] = child;
                // slots[10] was cleared above, and from here on it holds a Resource array, not a
                // Node.
                slots[10] = new Resource[3];
                counters[5] = 4;
                break;
            }
            case 92:
                CityRules.initType((short) code, 10, 0, 7, this);
                CityRules.placeGrouped(x, y, this);
                break;
            case 146:
            {
                CityRules.initType((short) code, 13, 0, 7, this);
                CityRules.placeGrouped(x, y, this);
                Node child = new Node(false, true);
                slots[12] = child;
                CityRules.attach((Node) slots[12], this);
                // The first argument depends on the current state's flag at construction time. A
                // flag of 0 yields true.
                child = new Node(CityRules.getState().flag == 0, 118);
                slots[11] = child;
                CityRules.attach((Node) slots[11], this);
                child = new Node(4);
                slots[10] = child;
                CityRules.attach((Node) slots[10], this);
                break;
            }
            case 131:
            {
                CityRules.initType((short) code, 15, 1, 9, this);
                CityRules.placeGrouped(x, y, this);
                slots[11] = null;
                Node child = new Node(true, true);
                slots[14] = child;
                CityRules.attach((Node) slots[14], this);
                child = new Node(false, 118);
                slots[10] = child;
                CityRules.attach((Node) slots[10], this);
                break;
            }
            case 158:
            {
                CityRules.initType((short) code, 19, 2, 9, this);
                CityRules.setCounter(x, y, this);
                Node source = (Node) ((Node) CityRules.getRoot()).slots[10];
                Node child = (Node) source.slots[5];
                slots[9] = child;
                // Both children receive this node in their constructors, so they see it before
                // this constructor has finished.
                child = new Node(this, 49);
                slots[10] = child;
                child = new Node(this, 171);
                slots[8] = child;
                child = new Node(39);
                slots[17] = child;
                counters[6] = 1;
                states[1] = 0;
                counters[8] = -1;
                counters[7] = -1;
                counters[5] = 4;
                break;
            }
            case 172:
            {
                CityRules.initType((short) code, 12, 0, 7, this);
                CityRules.placeGrouped(x, y, this);
                Node child = new Node(false, true);
                slots[11] = child;
                CityRules.attach((Node) slots[11], this);
                // planReservation is called twice. If its result changed between the calls, active
                // could disagree with whether slot 10 was filled.
                if (CityRules.planReservation(this) == 12) {
                    child = new Node(false, 118);
                    slots[10] = child;
                    CityRules.attach((Node) slots[10], this);
                }
                active = (short) (CityRules.planReservation(this) == 12 ? 1 : 0);
                break;
            }
            case 178:
            {
                CityRules.initType((short) code, 11, 0, 7, this);
                CityRules.placeGrouped(x, y, this);
                Node child = new Node(true, true);
                slots[10] = child;
                CityRules.attach((Node) slots[10], this);
                break;
            }
            default:
                CityRules.initType((short) 116, 8, 0, 6, this);
                CityRules.setCounter(x, y, this);
                break;
        }
    }

}
