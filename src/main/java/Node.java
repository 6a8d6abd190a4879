/*
 * Models every object of a city-building game as one Node whose kind code, set by
 * CityRules.initType in each constructor, decides what its generic slots, states and counters
 * arrays hold. The constructors turn a requested type code into a kind and fill that kind's
 * layout. The kind-switched methods (execute, update, update(tick, dt), the key and command
 * handlers, handleMessage, releaseSlots and dispose) read the same indices back, so a slot number
 * has meaning only within one kind. Most of the work goes to static CityRules helpers, and several
 * kinds reach shared state through CityRules.getRoot(), getCity(), getSession() and
 * CityRules.global rather than their own slots. Screens driven by kind 87 go through load, execute
 * once loaded, a per-frame update(tick, dt), releaseSlots while closing and finally dispose, in
 * that order.
 */
import java.io.InputStream;
import java.util.Vector;

public class Node {
    /**
     * Multi-purpose short whose meaning depends on kind: an on/off switch that isActive's default
     * branch tests, the loading stage for kind 108, the generate-a-city switch for kind 164, and
     * for kind 49's marker node the rectangle height.
     */
    public short active;

    /**
     * Object storage whose layout is chosen per kind; the same index holds unrelated types in
     * different kinds, so every cast on it relies on the kind test that leads to it.
     */
    public Object[] slots;
    /**
     * Short values per kind; several readers cast an entry to byte first, so only its low eight
     * bits count, as in the tests of (byte) states[4] against -1.
     */
    public short[] states;
    /**
     * Second multi-purpose short: a switch for kinds 95 and 19, a pending-compaction marker for
     * kind 176's child vector, a one-shot load marker on kind 50's script node, and the copied
     * cell count for a kind-42 node built from a source.
     */
    public short flag;
    /**
     * The kind that every kind-switched method dispatches on; it comes from initType's first
     * argument, which is often not the requested code, since unknown codes become 116, 192, 154,
     * 94, 184, 173 and so on.
     */
    public short kind;

    /**
     * Int values per kind, used as timers, indices, cached values and 16.16 fixed-point fractions;
     * in several kinds ~0, that is -1, marks an entry as not set yet.
     */
    public int[] counters;

    // Initialises this node's layout and child slots according to its type code
    public Node(int style, int resourceId, int code) {
        // Codes 26, 154 and 188 share code 51's setup, codes 75 and 183 share 75's; each keeps its
        // own kind. Unknown codes fall back to kind 116.
        switch (code) {
            case 26:
            case 51:
            case 154:
            case 188:
                // Grouped placement is used with an initType third argument of 0, 1 or 2 and a
                // fourth of 7, 8 or 9, while movable and fixed placement here use a fourth
                // argument of 6, apart from code 69 (7) and code 158 (9).
                CityRules.initType((short) code, 10, 0, 7, this);
                // initChildren gets the style and resource id, while codes 124, 79 and 158 and the
                // default use setCounter with the same pair, so those kinds skip the children
                // set-up.
                CityRules.initChildren(style, resourceId, this);
                break;
            case 59:
            {
                CityRules.initType((short) 59, 12, 0, 7, this);
                CityRules.initChildren(style, resourceId, this);
                // Node(true, true) is a kind-95 node from the two-boolean constructor; slot 11 is
                // the last of the 12 slots initType was given here.
                Node child = new Node(true, true);
                slots[11] = child;
                // Each child built from (true, true) or (false, 118) is passed to addMember
                // with this node straight after it is stored, and always in that order.
                CityRules.addMember((Node) slots[11], this);
                // Node(false, 118) goes through Node(boolean, int) and, because 118 is not 112,
                // becomes a kind-118 node with initNodeArrays(false).
                child = new Node(false, 118);
                slots[10] = child;
                CityRules.addMember((Node) slots[10], this);
                break;
            }
            case 75:
            case 183:
                // Code 183 given here shares code 75's nine-slot layout, unlike the eight-argument
                // constructor, which gives kind 183 eleven slots and twelve counters.
                CityRules.initType((short) code, 9, 0, 6, this);
                CityRules.initChildren(style, resourceId, this);
                // active = 1 is what isActive's default branch reads for these kinds, together
                // with getLevel not being 5.
                active = 1;
                break;
            case 96:
                CityRules.initType((short) 96, 8, 0, 6, this);
                CityRules.initChildren(style, resourceId, this);
                active = 1;
                break;
            case 124:
                CityRules.initType((short) 124, 8, 0, 6, this);
                // Kind 124 takes setCounter rather than initChildren; its dispose calls
                // releaseResources and its update calls openWindow.
                CityRules.setCounter(style, resourceId, this);
                break;
            case 174:
                CityRules.initType((short) code, 8, 0, 6, this);
                CityRules.initChildren(style, resourceId, this);
                break;
            case 161:
            case 165:
            {
                // Codes 161 and 165 keep their own kind, so execute, update(tick, dt) and dispose
                // can still tell them apart even though both take this set-up.
                CityRules.initType((short) code, 11, 0, 6, this);
                CityRules.initChildren(style, resourceId, this);
                active = 1;
                // With 11 slots here the two children go into slots 10 and 9, one lower than code
                // 59 uses with its 12 slots.
                Node child = new Node(true, true);
                slots[10] = child;
                CityRules.addMember((Node) slots[10], this);
                child = new Node(false, 118);
                slots[9] = child;
                CityRules.addMember((Node) slots[9], this);
                break;
            }

            case 69:
            {
                // All three children are stored before any of them is passed to addMember. The
                // slot 10 child from Node(190) is flushed too, unlike the Node(190)-style children
                // in cases 79 and 115.
                CityRules.initType((short) code, 16, 0, 7, this);
                CityRules.initChildren(style, resourceId, this);
                active = 1;
                Node child = new Node(false, 118);
                slots[9] = child;
                // Node(190) is a kind-190 node whose slot 0 is a new kind-22 spawner; kind 69's
                // handleMessage offers each message to this slot-10 child before
                // CityRules.handleMessage.
                child = new Node(190);
                slots[10] = child;
                child = new Node(true, true);
                slots[12] = child;
                CityRules.addMember((Node) slots[9], this);
                CityRules.addMember((Node) slots[10], this);
                CityRules.addMember((Node) slots[12], this);
                break;
            }
            case 115:
            {
                // Code 115 uses 19 slots, 1 state and 8 counters; slots 12, 17 and 18 set below
                // are the arrays its dispose walks.
                CityRules.initType((short) code, 19, 1, 8, this);
                CityRules.initChildren(style, resourceId, this);
                
                // Slots 12 to 18 are cleared before the new arrays go in, so nothing initChildren
                // may have left in them survives.
                slots[14] = null;
                slots[13] = null;
                slots[12] = null;
                slots[18] = null;
                slots[17] = null;
                slots[14] = new Resource[6];
                slots[13] = new Resource[6];
                counters[7] = -1;
                // Slots 12 and 18 are parallel five-entry arrays: dispose disposes each slot-12
                // node and clears the same index in slot 18.
                slots[12] = new Node[5];
                slots[18] = new Node[5];
                slots[17] = new Node[7];

                Node child = new Node(true, true);
                slots[16] = child;

                // Node(118) from the int constructor also builds kind 118 with
                // initNodeArrays(false), the same as Node(false, 118).
                child = new Node(118);
                slots[10] = child;
                // Only slot 14 gets its six entries filled, each with an empty Resource(0); slot
                // 13 keeps six nulls.
                for (int i = 0; i < 6; i++) {
                    ((Resource[]) slots[14])[i] = new Resource(0);
                }
                CityRules.addMember((Node) slots[16], this);
                CityRules.addMember((Node) slots[10], this);
                break;
            }
            case 79:
            {
                // Code 79 calls setCounter, not initChildren, and then wires its parts by hand
                // below.
                CityRules.initType((short) code, 15, 0, 6, this);
                CityRules.setCounter(style, resourceId, this);
                slots[10] = null;
                // The chain root.slots[10].slots[5] must already be set up when a code-79 node is
                // built; slot 8 then shares that node's reference rather than a copy.
                Object root = CityRules.getRoot();
                Node source = (Node) ((Node) root).slots[10];
                Node child = (Node) source.slots[5];
                slots[8] = child;
                // Slot 13 is a kind-143 child, whose execute classifies the 75 x 65 map, and slot
                // 14 a kind-39 command list that both key handlers offer each key to first.
                child = new Node(143);
                slots[13] = child;
                child = new Node(39);
                slots[14] = child;
                // The three resources in slot 10 are the tip texts that update(tick, dt) copies by
                // style 0, 1 or 2 when the cell under the cursor changes.
                slots[10] = new Resource[3];
                counters[5] = 4;
                break;
            }
            case 92:
                CityRules.initType((short) code, 10, 0, 7, this);
                CityRules.initChildren(style, resourceId, this);
                break;
            case 146:
            {
                CityRules.initType((short) code, 13, 0, 7, this);
                CityRules.initChildren(style, resourceId, this);
                // Node(false, true) is a kind-95 node with active 0 and flag 1.
                Node child = new Node(false, true);
                slots[12] = child;
                CityRules.addMember((Node) slots[12], this);
                // The first argument is a boolean from the app state's flag, so this child is kind
                // 118 with initNodeArrays enabled only while that flag is 0.
                child = new Node(CityRules.getAppState().flag == 0, 118);
                slots[11] = child;
                CityRules.addMember((Node) slots[11], this);
                // Node(4) gives a kind-4 node with three slots; its update refills slot 0 from
                // lookupSlot and its dispose releases slots 1, 2 and 0.
                child = new Node(4);
                slots[10] = child;
                CityRules.addMember((Node) slots[10], this);
                break;
            }
            case 131:
            {
                // Code 131 takes 15 slots and 9 counters; slot 11 starts empty because execute
                // fills it with a Node array sized from property entry 9.
                CityRules.initType((short) code, 15, 1, 9, this);
                CityRules.initChildren(style, resourceId, this);
                slots[11] = null;
                Node child = new Node(true, true);
                slots[14] = child;
                CityRules.addMember((Node) slots[14], this);
                child = new Node(false, 118);
                slots[10] = child;
                CityRules.addMember((Node) slots[10], this);
                break;
            }
            case 158:
            {
                // Code 158 uses setCounter, then takes slot 9 from the same
                // root.slots[10].slots[5] node that code 79 uses for its slot 8.
                CityRules.initType((short) code, 19, 2, 9, this);
                CityRules.setCounter(style, resourceId, this);
                Node source = (Node) CityRules.getRoot().slots[10];
                Node child = (Node) source.slots[5];
                slots[9] = child;
                // Node(this, 49) and Node(this, 171) go through Node(Node, int) with this node as
                // their data: kind 49 wraps it in a Viewport and kind 171 keeps it in its slot 1.
                child = new Node(this, 49);
                slots[10] = child;
                child = new Node(this, 171);
                slots[8] = child;
                // Slot 17 is a kind-39 command list; key handling and advance consult it after the
                // optional command in slot 12.
                child = new Node(39);
                slots[17] = child;
                // counters[6] is a countdown that update(tick, dt) lowers by the capped step and
                // that calls onTimeUp once it reaches 0 or below.
                counters[6] = 1;
                states[1] = 0;
                // counters[8] and counters[7] start at -1, the same values execute writes into
                // them again.
                counters[8] = -1;
                counters[7] = -1;
                counters[5] = 4;
                break;
            }
            case 172:
            {
                CityRules.initType((short) code, 12, 0, 7, this);
                CityRules.initChildren(style, resourceId, this);
                // The kind-95 node always goes into slot 11, while slot 10 gets a kind-118 child
                // only for screen style 12.
                Node child = new Node(false, true);
                slots[11] = child;
                CityRules.addMember((Node) slots[11], this);
                // getScreenStyle is called twice. If its result changed between the calls, active
                // could disagree with whether slot 10 was filled.
                if (CityRules.getScreenStyle(this) == 12) {
                    child = new Node(false, 118);
                    slots[10] = child;
                    CityRules.addMember((Node) slots[10], this);
                }
                active = (short) (CityRules.getScreenStyle(this) == 12 ? 1 : 0);
                break;
            }
            case 178:
            {
                // Code 178 has 11 slots; its only child is the kind-95 node in slot 10, which
                // execute then passes to setFlagRecursive as the text panel.
                CityRules.initType((short) code, 11, 0, 7, this);
                CityRules.initChildren(style, resourceId, this);
                Node child = new Node(true, true);
                slots[10] = child;
                CityRules.addMember((Node) slots[10], this);
                break;
            }
            default:
                // Because kind is 116 here rather than the requested code, later kind switches
                // treat the node as kind 116: bindChild in update, initLinks in execute,
                // releaseResources in dispose.
                CityRules.initType((short) 116, 8, 0, 6, this);
                CityRules.setCounter(style, resourceId, this);
                break;
        }
    }

    /**
     * Several requested codes share one set-up, and each keeps its own kind: for example 7, 41
     * and 181 are all set up as kind 30 is. Codes with no case of their own fall to the default
     * and become kind 192, so an unknown code never throws.
     */
    public Node(int code) {
		switch (code) {
			case 1:
			case 32:
			case 95:
			case 136:
		        // These codes get only their kind; with zero slots, states and counters, nothing
		        // else is stored for them.
		        CityRules.initType((short) code, 0, 0, 0, this);
		        break;
			case 2:
		        CityRules.initType((short) 2, 2, 3, 0, this);
		    	CityRules.activate(this);
		        break;
			case 3:
		        CityRules.initType((short) 3, 0, 0, 0, this);
		        break;
			case 4:
		        CityRules.initType((short) 4, 3, 0, 0, this);
		        break;
			case 5:
		        CityRules.initType((short) 5, 0, 0, 0, this);
		        break;
			case 7:
			case 30:
			case 41:
			case 100:
			case 103:
			case 119:
			case 128:
			case 132:
			case 157:
			case 181:
	            // This group of ten codes gets five slots and seven states; states[4] is written
	            // with -1 only after activate has run.
	            CityRules.initType((short) code, 5, 7, 0, this);
	            CityRules.activate(this);
	            states[4] = -1;
    	        break;
			case 9:
			{
		        Node[] channels;
		        int[] stamps;

		        CityRules.initType((short) 9, 2, 0, 1, this);

		        // Kind 9 holds a four-entry Node array in slot 0 and a four-entry int array in
		        // slot 1; kind 189 keeps a kind-9 node as its slot 0.
		        channels = new Node[4];
		        slots[0] = channels;

		        stamps = new int[4];
		        slots[1] = stamps;
		        break;
			}
			case 10:
		        CityRules.initType((short) 10, 0, 0, 0, this);
		        break;
			case 11:
			case 38:
			case 156:
		        CityRules.initType((short) code, 0, 0, 0, this);
		        break;
			case 12:
		        CityRules.initType((short) 12, 0, 0, 0, this);
		        break;
			case 13:
		        CityRules.initType((short) 13, 1, 0, 2, this);

		        slots[0] = null;

		        counters[0] = 32;
		        break;
			case 14:
			case 58:
			case 64:
			case 85:
			case 144:
			case 153:
			case 184:
		        CityRules.initType((short) code, 3, 5, 0, this);
		        CityRules.activate(this);
		        break;
			case 15:
		        CityRules.initType((short) 15, 1, 0, 0, this);
		        break;
			case 16:
			{
		        String s;

		        CityRules.initType((short) 16, 3, 0, 0, this);

		        // Slot 1 holds a new empty String and slot 0 stays null.
		        s = new String();
		        slots[1] = s;

		        slots[0] = null;
		        break;
			}
			case 18:
			{
		        Node entityLayer;
		        Node mapLayer;

		        CityRules.initType((short) 18, 3, 0, 0, this);

		        // Kind 18 pairs a kind-110 node in slot 0 with a kind-150 node in slot 1; execute
		        // runs only slot 0, while dispose disposes both.
		        entityLayer = new Node(110);
		        slots[0] = entityLayer;

		        mapLayer = new Node(150);
		        slots[1] = mapLayer;
		        break;
			}
			case 19:
		        CityRules.initType((short) 19, 1, 0, 0, this);
		        break;
			case 20:
		        // Kind 20 keeps a one-element int array in slot 4 after activate.
		        CityRules.initType((short) 20, 5, 5, 1, this);
				CityRules.activate(this);

		        slots[4] = new int[1];
		        break;
			case 21:
		        CityRules.initType((short) 21, 0, 0, 0, this);
		        break;
			case 22:
			{
		        // Kind 22 is one of the spawner kinds (22, 78, 112) that update(tick, dt) drives:
		        // counters[3] is the time left, counters[2] the period added after each spawn, and
		        // counters[0] and counters[1] go to spawn.
		        CityRules.initType((short) 22, 7, 10, 4, this);
		        CityRules.markSelected(this);

	            // Only setOwner receives the kind-138 child; this constructor keeps it in no slot.
	            Node	child = new Node(138);
				CityRules.setOwner(child, this);

		        // Each spawn adds this 75 back to counters[3], so once spawning starts it repeats
		        // every 75 time units.
		        counters[2] = 75;

		        counters[0] = 0;
		        counters[1] = -1;

		        states[7] = 0;
		        break;
			}
			case 23:
			case 73:
		        CityRules.initType((short) code, 0, 0, 0, this);
		        break;
			case 25:
		        CityRules.initType((short) 25, 0, 0, 0, this);
		        break;
			case 26:
			case 51:
			case 59:
			case 69:
			case 75:
			case 79:
			case 91:
			case 92:
			case 94:
			case 96:
			case 105:
			case 108:
			case 115:
			case 116:
			case 122:
			case 124:
			case 131:
			case 138:
			case 146:
			case 154:
			case 158:
			case 161:
			case 165:
			case 171:
			case 172:
			case 174:
			case 178:
			case 183:
			case 188:
		        // Built this way, these screen codes get no slots, states or counters; the
		        // slot-reading branches of execute, update and dispose for them need a node from
		        // the three-argument constructor or another that gives them a layout.
		        CityRules.initType((short) code, 0, 0, 0, this);
		        break;
			case 27:
		        CityRules.initType((short) 27, 0, 0, 0, this);

		        // Kind 27 starts with active and flag both at -1.
		        active = -1;
		        flag = -1;
		        break;
			case 28:
				CityRules.initType((short) 28, 0, 0, 0, this);
		        break;
			case 29:
			{
		        Node library;
		        Resource resource;
		        Node[] nodes;

		        short locale;
		        Node language, root;

		        CityRules.initType((short) 29, 2, 0, 1, this);

		        slots[1] = null;

		        counters[0] = 2719827;

		        resource = new Resource(0);
			    // The library node goes through Node(Resource, int) with type 0, so it becomes
			    // kind 0 holding a copy of the name in slot 1 and is passed to register.
			    library = new Node(CityRules.appendedTo(CityRules.toBytes("gamelib"), resource), 0);

		        slots[0] = library;

		        // Slot 1 becomes a 225-entry Node array sized as a 15 by 15 grid.
		        nodes = new Node[15 * 15];
		        slots[1] = nodes;

		        locale = CityRules.getLocale();

		        language = null;
		        root = CityRules.getRoot();

	            // Only locales 5, 6, 7, 9 and 11 have a matching node kind. For any other locale,
	            // language stays null and root.slots[9] ends up null.
	            if( 6 == locale )
				{
					language = new Node(60);
				}
				else if( 9 == locale )
				{
					language = new Node(25);
				}
				else if( 5 == locale )
				{
					language = new Node(191);
				}
				else if( 11 == locale )
				{
					language = new Node(3);
				}
				else if( 7 == locale )
				{
					language = new Node(179);
				}

				// The root's slot 9 is cleared before it is assigned, so any earlier language node
				// there is replaced even when the new one is null.
				root.slots[9] = null;
				root.slots[9] = language;
		        break;
			}
			case 31:
		        CityRules.initType((short) 31, 1, 0, 0, this);

		        slots[0] = null;
		        // Kind 31 keeps nine booleans in slot 0, with active 0 and flag 10.
		        slots[0] = new boolean[9];

		        active = 0;
		        flag = 10;
		        break;
			case 33:
			{
		        CityRules.initType((short) 33, 6, 0, 1, this);

		        Vector vector;

		        // Vector(0, 32) starts with no capacity and grows by 32 elements each time it
		        // fills.
		        vector = new Vector( 0, 32 );
		        slots[4] = vector;
		        break;
			}
			case 35:
		        CityRules.initType((short) 35, 3, 0, 1, this);

		        slots[0] = null;
		        slots[1] = null;

		        // Kind 35 holds two nine-entry boolean arrays; its update only forwards to an
		        // optional node in slot 2, which this constructor does not fill.
		        slots[0] = new boolean[9];
		        slots[1] = new boolean[9];

		        counters[0] = 0;
		        break;
			case 36:
			{
		        Resource resource;

		        // Kind 36 starts with an empty resource in slot 0 and slots 1 and 2 null; update
		        // fills slot 3 from lookupSlot, and execute picks products from the trimmed
		        // MG_Impl property.
		        CityRules.initType((short) 36, 4, 0, 6, this);

		        slots[1] = null;
		        slots[2] = null;

		        counters[4] = 0;

		        resource = new Resource(0);
		        slots[0] = resource;
		        break;
			}
			case 37:
		        // Kind 37 gets 18 slots and nothing else here; its execute fills them all with the
		        // app's shared parts.
		        CityRules.initType((short) 37, 18, 0, 0, this);
		        break;
			case 39:
			{
		        Command[] commands;

		        CityRules.initType((short) 39, 1, 0, 1, this);

		        // Kind 39 holds up to five commands; counters[0] is how many are in use, and
		        // isActive, advance and both key handlers walk only that many.
		        commands = new Command[5];
		        slots[0] = commands;
		        break;
			}
			case 42:
			{
		        Node n;
		        Cell[] cells;
		        Condition cond;

		        // Kind 42 is a cell list: slot 1 holds up to 300 cells, slots 2 to 8 seven
		        // Condition filters and slot 0 a kind-109 node.
		        CityRules.initType((short) 42, 9, 0, 2, this);

		        slots[1] = null;

		        cells = new Cell[300];
		        slots[1] = cells;

		        // The Condition codes go into slots 2 to 8 in the order 5, 6, 0, 1, 7, 2, 4; the
		        // kind-42 copy constructor repeats this order.
		        cond = new Condition(5);
		        slots[2] = cond;

		        cond = new Condition(6);
		        slots[3] = cond;

		        cond = new Condition(0);
		        slots[4] = cond;

		        cond = new Condition(1);
		        slots[5] = cond;

		        cond = new Condition(7);
		        slots[6] = cond;

		        cond = new Condition(2);
		        slots[7] = cond;

		        cond = new Condition(4);
		        slots[8] = cond;

		        n = new Node(109);
		        slots[0] = n;
		        break;
			}
			case 44:
		        CityRules.initType((short) 44, 0, 0, 0, this);
		        break;
			case 47:
		        CityRules.initType((short) 47, 5, 7, 0, this);
				CityRules.activate(this);
	            states[4] = -1;

		        break;
			case 49:
			case 99:
		        // Codes 49 and 99 get six slots and seven states and then initPanel; Node(Node,
		        // 49) instead gives kind 49 fourteen slots and eleven states.
		        CityRules.initType((short) code, 6, 7, 0, this);
		        CityRules.initPanel(this);
		        break;
			case 50:
			{
		        Node appState;

		        CityRules.initType((short) 50, 11, 11, 2, this);
                CityRules.initObject(this);

		        appState = new Node(37);
		        // The kind-37 child is run right after it is stored, so its parts exist before
		        // pushFront is called with this node.
		        slots[10] = appState;

		        ((Node) slots[10]).execute();

		        CityRules.pushFront(this);
		        break;
			}
			case 52:
		        CityRules.initType((short) 52, 0, 0, 0, this);
		        break;
			case 53:
		        CityRules.initType((short) 53, 2, 0, 1, this);

		        slots[0] = null;
		        slots[1] = null;

		        // Kind 53 holds an eight-entry Node array in slot 0 and a four-entry one in slot
		        // 1; kind 87's update treats them as header buttons and extras.
		        slots[0] = new Node[8];
		        slots[1] = new Node[4];
		        break;
			case 54:
		        CityRules.initType((short) 54, 0, 0, 0, this);
		        break;
			case 55:
		        CityRules.initType((short) 55, 0, 0, 0, this);
		        break;
			case 56:
			{
		        Node[] nodes, nodes0;
		        Resource[] resources;

		        Node n;

		        // setStyle must run before the slot writes below. Otherwise it could overwrite
		        // slots that this case fills afterwards.
		        CityRules.initType((short) 56, 34, 8, 8, this);

		        CityRules.setStyle(5177502, this);

		        slots[17] = null;
		        slots[32] = null;
		        slots[24] = null;
		        slots[33] = null;
		        slots[20] = null;
		        slots[19] = null;
		        slots[29] = null;
		        slots[18] = null;
		        slots[28] = null;

		        // These lengths (24, 24, 7, 12, 12, 8, 8, 8, 4) are the bounds kind 56's dispose
		        // loops run up to, so a change to one must be matched in the other.
		        nodes = new Node[24];
		        slots[17] = nodes;

		        nodes0 = new Node[24];
		        slots[32] = nodes0;

		        resources = new Resource[7];
		        slots[24] = resources;

		        nodes0 = new Node[12];
		        slots[33] = nodes0;

		        nodes0 = new Node[12];
		        slots[20] = nodes0;

		        nodes0 = new Node[8];
		        slots[19] = nodes0;

		        nodes0 = new Node[8];
		        slots[29] = nodes0;

		        nodes0 = new Node[8];
		        slots[18] = nodes0;

		        nodes0 = new Node[4];
		        slots[28] = nodes0;

		        // Node(true, 112) is kind 112 with setOptions(true); dispose unlinks it from slot
		        // 27.
		        n = new Node( true, 112 );
		        slots[27] = n;

		        // The kind-190 node in slot 15 is the only child passed to addMember here.
		        n = new Node(190);
		        slots[15] = n;

		        CityRules.addMember( ((Node) slots[15]), this );
		        break;
			}
			case 60:
		        CityRules.initType((short) 60, 0, 0, 0, this);
		        break;
			case 61:
		        CityRules.initType((short) 61, 1, 0, 0, this);
		        break;
			case 65:
		        CityRules.initType((short) 65, 0, 0, 0, this);
		        break;
			case 67:
		        // Kind 67 takes kind 50's states and counters and initObject, but with nine slots
		        // and no child.
		        CityRules.initType((short) 67, 9, 11, 2, this);
                CityRules.initObject(this);
				break;
			case 68:
			{
		        short[] data, locales;
		        int idx;

		        CityRules.initType((short) 68, 1, 0, 0, this);

		        slots[0] = null;

		        flag = 6;

		        // Kind 50's script step 5 replaces an active of 2 read from the app state's slot-8
		        // node with defaultLanguage, and kind 37's execute puts a kind-68 node in its slot
		        // 8.
		        active = 2;

	            // The five locales copied here match the locales handled by kind 29: 5, 6, 7, 9 and
	            // 11.
	            data = new short[] { 5, 6, 7, 9, 11 };

		        locales = new short[5];
		        slots[0] = locales;

		        // Each value is copied into a new array, so later writes to locales do not change the
		        // literal data.
		        for( idx = 0; idx < 5; idx++ )
				{
					locales[idx] = data[idx];
				}
		        break;
			}
			case 72:
			{
		        Object array;
		        int idx;
		        byte entry;
		        Resource[] resources;

		        // Kind 72 keeps a 12-row table of int pairs in slot 3, five resources in slot 1
		        // and four in slot 2; kind 155's dispose clears those same five and four entries
		        // in its slot-3 node.
		        CityRules.initType((short) 72, 4, 0, 0, this);

		        array = null;
		        slots[3] = array;

		        array = null;
		        slots[1] = array;

		        array = null;
		        slots[2] = array;

		        array = new int[12][];
		        slots[3] = array;

		        array = new Resource[5];
		        slots[1] = array;

		        resources = new Resource[4];
		        slots[2] = resources;

				for( idx = 0; idx < 12; ++idx )
				{
					((int[][]) slots[3])[idx] = new int[2];
				}

			    // entries 0..4 and 6 start at 100, all others at 0
			    for( entry = 0, idx = 0; idx < 12; ++idx, ++entry )
			    {
					// entry advances together with idx, so testing entry for 0 to 4 is the same as
					// testing idx.
					boolean ok = entry >= 0 && entry <= 4;

					if( !ok && idx != 6 )
					{
						// setValueAt writes each row's starting value; the kind-72 copy
						// constructor instead copies column 0 of each source row.
						CityRules.setValueAt((byte) idx, 0, this);
						continue;
					} else
					{
						CityRules.setValueAt( (byte) idx, 100, this);
					}
				}
		        break;
			}
			case 78:
		        // Kind 78 is a spawner like 22 and 112; markSelected is its only extra step.
		        CityRules.initType((short) 78, 6, 9, 4, this);
		        CityRules.markSelected(this);
		        break;
			case 80:
			{
			    byte[] p_data;

		        CityRules.initType((short) 80, 4, 0, 0, this);

		        slots[3] = null;

	            // Kind 80 keeps fifteen bytes in slot 0 that the loop sets to 0 one by one.
	            p_data = new byte[15];
	            slots[0] = p_data;

		        slots[1] = null;

		        for( byte tmp = 0; tmp < 15; ++tmp )
				{
					p_data[tmp] = 0;
				}
		        break;
			}
			case 81:
			{
		        int[] i_data;

		        CityRules.initType((short) 81, 1, 0, 2, this);

		        slots[0] = null;

		        // Kind 81 keeps a 27-entry int array; kind 129 builds one for its slot 4.
		        i_data = new int[27];
		        slots[0] = i_data;
		        break;
			}
			case 83:
		        CityRules.initType((short) 83, 0, 0, 0, this);
		        break;
			case 84:
		        CityRules.initType((short) 84, 5, 7, 0, this);
				CityRules.activate(this);
				states[4] = -1;
		        break;
			case 86:
		        // Kind 86 is activated with states[4] -1 and states[7] 1.
		        CityRules.initType((short) 86, 8, 10, 2, this);

		        CityRules.activate(this);
		        states[4] = -1;

		        states[7] = 1;
		        break;
			case 87:
			{
		        Node child;

		        CityRules.initType((short) 87, 6, 0, 0, this);

		        // Kind 87 drives opening and closing screens in update(tick, dt): slot 4 is a
		        // kind-30 node handed to setOwner, slot 5 a kind-53 node whose two arrays hold the
		        // header buttons and extras.
		        child = new Node(30);
		        slots[4] = child;

		        child = new Node(53);
		        slots[5] = child;

		        // setOwner here takes this node first and the kind-30 child second, the reverse
		        // order from kind 22's call.
		        CityRules.setOwner( this, ((Node) slots[4]) );
		        break;
			}
			case 88:
				CityRules.initType((short) 88, 0, 0, 1, this);
				// Kind 88 has one counter, set to 2.
				counters[0] = 2;
		        break;
			case 89:
		        CityRules.initType((short) 89, 0, 0, 0, this);
		        break;
			case 90:
			{
		        Node n;

		        CityRules.initType((short) 90, 26, 8, 8, this);

		        // setStyle runs before the children are built and attached, so its setup cannot
		        // overwrite slots 15 and 16.
		        CityRules.setStyle(5210271, this);

		        slots[17] = null;

		        // The kind-111 node in slot 16 is added before the kind-190 node in slot 15;
		        // dispose later calls setParent(null) on slot 16.
		        n = new Node(190);
		        slots[15] = n;

		        n = new Node(111);
		        slots[16] = n;

		        CityRules.addMember( ((Node) slots[16]), this );
		        CityRules.addMember( ((Node) slots[15]), this );
		        break;
			}
			case 93:
				// Kind 93 sets both states[4] and states[11] to -1; handleMessage for kinds 59 and
				// 172 tests isKindOf(sender.kind, 93) before reading a sender's states.
				CityRules.initType((short) 93, 5, 12, 0, this);
				CityRules.activate(this);
				states[4] = -1;
				states[11] = -1;
		        break;
			case 97:
		        CityRules.initType((short) 97, 0, 0, 0, this);
		        break;
			case 102:
		        CityRules.initType((short) 102, 0, 0, 0, this);
		        break;
			case 104:
		        CityRules.initType((short) 104, 0, 0, 1, this);
		        break;
			case 106:
			{
		        // Kind 106 keeps an empty resource in slot 2, with states[5] 0 and states[7] 1
		        // after activate; the eight-argument constructor also builds kind 106 but passes
		        // owner, bounds, palette and resource through CityRules.
		        CityRules.initType((short) 106, 6, 9, 1, this);

		        CityRules.activate(this);

		        states[5] = 0;

		        Resource resource;

		        resource = new Resource(0);

		        slots[2] = resource;

		        states[7] = 0x01;
		        break;
			}
			case 107:
			{
		        Config conf;

		        CityRules.initType((short) 107, 2, 0, 0, this);

		        Node child = new Node(166);
	            slots[1] = child;

		        // The settings node's slot 1 must already hold a Config array with an entry 0 when
		        // a kind-107 node is built.
		        conf = ((Config[]) CityRules.getSettings().slots[1])[0];

		        slots[0] = conf;

	            flag = 0x01;
		        break;
			}
			case 109:
		        CityRules.initType((short) 109, 2, 0, 1, this);
		        break;
			case 110:
			{
		        Surface[] tables;
		        Node[] nodes;

		        // Kind 110 has 13 slots: 45 surfaces in slot 1, six nodes in slot 5 that dispose
		        // finds by hashed key, four nodes each in slots 12, 9 and 8, and 300 each in slots
		        // 11 and 7.
		        CityRules.initType((short) 110, 13, 0, 2, this);

				slots[1] = null;
				slots[5] = null;
				slots[12] = null;
				slots[9] = null;
				slots[8] = null;
				slots[11] = null;
				slots[7] = null;

				tables = new Surface[45];
				slots[1] = tables;

				nodes = new Node[6];
				slots[5] = nodes;

				nodes = new Node[4];
				slots[12] = nodes;

				nodes = new Node[4];
				slots[9] = nodes;

				nodes = new Node[4];
				slots[8] = nodes;

				nodes = new Node[300];
				// The 300-entry arrays match kind 42's 300-cell capacity; execute searches slot 7
				// for the node that owns each member cell.
				slots[11] = nodes;

				nodes = new Node[300];
				slots[7] = nodes;
		        break;
			}
			case 111:
		        CityRules.initType((short) 111, 4, 0, 0, this);
		        break;
			case 112:
		        // Code 112 here is set up the same way as Node(true, 112): setOptions(true) after
		        // initType.
		        CityRules.initType((short) 112, 7, 11, 4, this);
				CityRules.setOptions( true, this );
		        break;
			case 113:
			{
		        Node child;

		        // Kind 113 keeps a kind-30 child in slot 0 that it passes to setOwner;
		        // update(tick, dt) adds dt to counters[0] and calls expire from 3000 on.
		        CityRules.initType((short) 113, 3, 0, 4, this);

		        slots[1] = null;
		        slots[2] = null;

				child = new Node(30);
		        slots[0] = child;

				CityRules.setOwner( this, ((Node) slots[0]) );

		        // Kind 37's execute later replaces slot 1 with a four-entry int array and sets
		        // counters[2] to 4.
		        slots[2] = new int[13];
		        break;
			}
			case 114:
		        CityRules.initType((short) 114, 2, 2, 0, this);

				// Kind 114 sets states[1] to 255.
				states[1] = 255;
				break;
			case 118:
		        CityRules.initType((short) 118, 7, 0, 0, this);
		        CityRules.initNodeArrays( false, this );
		        break;
			case 120:
		        CityRules.initType((short) 120, 8, 12, 4, this);

		        CityRules.activate(this);
		        states[4] = -1;

		        states[7] = 1;

	            counters[2] = ~ 0;
	            counters[3] = ~ 0;
	            states[11] = 1;

				// states[7] was set to 1 above and is 0 when the constructor returns; counters 2
				// and 3 start at ~0, which is -1.
				states[7] = 0;
		        break;
			case 121:
		        CityRules.initType((short) 121, 0, 0, 0, this);
		        break;
			case 123:
		        CityRules.initType((short) 123, 0, 0, 0, this);
				break;
			case 125:
			case 162:
		        // Codes 125 and 162 get one slot and counters[0] -1 here; Node(Node, int) and
		        // Node(Node, int, int) build kind 162 with three slots and initTimer instead.
		        CityRules.initType((short) code, 1, 0, 1, this);
		        counters[0] = ~ 0;
		        break;
			case 126:
			{
		        Node[] nodes;
		        Resource[] resources;

		        CityRules.initType((short) 126, 40, 7, 3, this);

		        // Kind 126 has 40 slots, 7 states and 3 counters; resetBuffer receives a fixed
		        // value before any slot is filled.
		        CityRules.resetBuffer( 5013657, this );

		        slots[18] = null;
		        slots[38] = null;
		        slots[12] = null;
		        slots[17] = null;
		        slots[16] = null;
		        slots[30] = null;
		        slots[24] = null;
		        slots[21] = null;

		        nodes = new Node[32];
		        slots[18] = nodes;

		        // Slots 10 and 11 hold two separate kind-111 nodes; dispose detaches both with
		        // setParent(null) before clearing them.
		        Node n = new Node(111);
		        slots[10] = n;

		        n = new Node(111);
		        slots[11] = n;

		        nodes = new Node[4];
				slots[38] = nodes;

		        nodes = new Node[4];
		        slots[12] = nodes;

		        nodes = new Node[3];
		        slots[17] = nodes;

		        nodes = new Node[3];
		        slots[16] = nodes;

		        nodes = new Node[5];
		        // dispose walks slot 12 up to 4 and slots 38, 17, 16 and 30 by length, so these
		        // lengths decide how much it clears.
		        slots[30] = nodes;

		        nodes = new Node[6];
		        slots[24] = nodes;

		        // Slot 21 holds 45 resources, 9 * 5.
		        resources = new Resource[9 * 5];
		        slots[21] = resources;

		        // Node(true, false) is a kind-95 node with active 1 and flag 0.
		        n = new Node( true, false );
		        slots[26] = n;

		        CityRules.addMember( ((Node) slots[26]), this );
		        CityRules.addMember( ((Node) slots[10]), this );
		        CityRules.addMember( ((Node) slots[11]), this );

	            // The kind-112 node in slot 29 is made after the members are added; dispose
	            // unlinks it first.
	            n = new Node(112);

	            slots[29] = n;
		        break;
			}
			case 127:
		        CityRules.initType((short) 127, 0, 0, 0, this);
		        break;
			case 129:
			{
				Block source;
				Node child;
				Block target;
				Node units;

				// Kind 129 holds two Blocks in slots 1 and 2, a kind-27 node in slot 0, a kind-159
				// node in slot 5, a kind-81 node in slot 4 and counters[0] of 25000; execute
				// disposes both blocks, runs slot 5 and picks a setTask value.
				CityRules.initType((short) 129, 6, 2, 4, this);

		    	// states[1] is ~0, which as a byte is -1; execute treats a byte of -1 as nothing
		    	// queued and otherwise passes the byte to setTask.
		    	states[1] = ~ 0;
		        states[0] = ~ 0;

		        source = new Block(1);
		        slots[1] = source;

		        child = new Node(27);
		        slots[0] = child;

		        target = new Block(0);
		        slots[2] = target;

		        units = new Node( 159 );
		        slots[5] = units;

	            child = new Node(81);
	            slots[4] = child;

	            counters[0] = 25000;

				active = 0x01;
				break;
			}
			case 130:
			{
		        // Kind 130 keeps twelve resources in slot 7, which dispose clears entry by entry
		        // up to the array's length.
		        CityRules.initType((short) 130, 14, 7, 0, this);
		        CityRules.activate(this);

		        states[4] = -1;

		        slots[7] = null;

		        Resource[] resources;
		        resources = new Resource[12];
		        slots[7] = resources;
		        break;
			}
			case 133:
		        CityRules.initType((short) 133, 5, 0, 6, this);
		        flag = 0;
		        break;
			case 134:
			{
		        Node[] nodes2, nodes1;
		        Node[] nodes;

		        // Kind 134 keeps nine nodes in slot 8, two parallel ten-entry arrays in slots 7
		        // and 15, and three nodes in slot 16; execute fills slot 7 from slot 15, and
		        // dispose clears both at the same index.
		        CityRules.initType((short) 134, 17, 8, 1, this);

		        CityRules.activate(this);

		        states[4] = -1;

		        slots[16] = null;
		        slots[8] = null;
		        slots[7] = null;
		        slots[15] = null;

		        nodes = new Node[9];
		        slots[8] = nodes;

		        states[7] = 1;

		        nodes1 = new Node[10];
		        slots[7] = nodes1;

		        nodes2 = new Node[10];
		        slots[15] = nodes2;

		        nodes = new Node[3];
		        slots[16] = nodes;
		        break;
			}
			case 139:
		        // Kind 139 keeps three shorts in slot 2 after activate.
		        CityRules.initType((short) 139, 3, 3, 0, this);

		        CityRules.activate(this);

		        slots[2] = new short[3];
		        break;
			case 140:
		        CityRules.initType((short) 140, 0, 0, 0, this);
		        break;
			case 141:
		        CityRules.initType((short) 141, 2, 0, 1, this);
		        break;
			case 142:
		        CityRules.initType((short) 142, 0, 0, 1, this);
		        counters[0] = 0;
		        break;
			case 143:
			{
		        Surface[] surfaces;
		        Node n;
		        Viewport view;
		        Palette palette;

		        // Kind 143 has 23 slots, 9 states and one counter, the idle countdown that execute
		        // sets and update(tick, dt) lowers.
		        CityRules.initType((short) 143, 23, 9, 1, this);
		        CityRules.initPanel(this);

		        slots[12] = null;
		        slots[6] = null;
		        slots[7] = null;

		        // Slot 10 refers to the city's map (kind 71, getCell) rather than a copy. Slot 15
		        // gets the current city entry (kind 155), which findItem reads.
		        n = (Node) CityRules.getCity().slots[4];
				slots[10] = n;

		        n = CityRules.getCurrentTop();
				slots[15] = n;

		        surfaces = new Surface[9];
		        slots[12] = surfaces;

		        // Slots 6 and 7 hold 4875 bytes each, one per tile of the 75 x 65 area execute
		        // classifies: slot 6 gets the shape and slot 7 the corner code at index col + row
		        // * 75.
		        slots[6] = new byte[4875];
		        slots[7] = new byte[4875];

		        // Slot 11 is the viewport that update(tick, dt) steps with stepMover and slot 13
		        // the palette that updateBoard advances.
		        view = new Viewport(0);
		        slots[11] = view;

		        palette = new Palette(1);
		        slots[13] = palette;

				// applyBounds is the last step, so every slot above is already filled when it
				// runs.
				CityRules.applyBounds( CityRules.getBounds( CityRules.getRoot() ), this );
		        break;
			}
			case 147:
			case 175:
		        // Codes 147 and 175 get initSprite; the kind-175 node from Node(Node, int) gets
		        // seven slots instead of five.
		        CityRules.initType((short) code, 5, 9, 0, this);
		        CityRules.initSprite(this);
		        break;
			case 148:
		        CityRules.initType((short) 148, 0, 0, 0, this);
		        break;
			case 149:
			{
		        Node child;

		        // Kind 149 keeps a kind-95 node in slot 11; its handleMessage offers messages to
		        // slot 9 first.
		        CityRules.initType((short) 149, 12, 7, 2, this);

				CityRules.resetBuffer( 4718736, this );

	            child = new Node( false, true );
	            slots[11] = child;

				CityRules.addMember( ((Node) slots[11]), this );
		        break;
			}
			case 150:
		        // Kind 150 has seven slots; its dispose clears slots 0 to 4 and gives back slot 5.
		        CityRules.initType((short) 150, 7, 0, 0, this);
		        break;
			case 151:
			{
		        Surface[] surfaces;

		        CityRules.initType((short) 151, 4, 0, 0, this);

		        slots[1] = null;

		        surfaces = new Surface[9];
		        slots[1] = (Object) surfaces;
		        break;
			}
			case 152:
		        CityRules.initType((short) 152, 1, 0, 2, this);

		        counters[0] = 225;

		        active = 6;
		        break;
			case 159:
			{
		        Building[] buildings;

		        // Kind 159 holds 40 buildings in slot 0 and 12 ints in slot 1; counters 1, 2 and 4
		        // to 9 start at -1, which execute reads as edges not found yet.
		        CityRules.initType((short) 159, 2, 0, 10, this);

		        slots[1] = null;
		        slots[0] = null;

		        slots[1] = new int[12];

		        buildings = new Building[40];
		        slots[0] = (Object) buildings;

		        counters[4] = ~ 0;
		        counters[6] = ~ 0;
		        counters[1] = ~ 0;
		        counters[8] = ~ 0;
		        counters[5] = ~ 0;
		        counters[7] = ~ 0;
		        counters[2] = ~ 0;
		        counters[9] = ~ 0;
		        break;
			}
			case 160:
			{
				int[] data;

				// Kind 50's update reaches this node through its kind-37 child's slot 0 and uses
				// it as its script: slot 0 holds the steps and counters[0] picks the current one.
				CityRules.initType((short) 160, 1, 0, 1, this);

		        slots[0] = null;
		        counters[0] = ~ 0;
		        
		        data = new int[0x09];
		        slots[0] = data;

		        // The indices pushed are 8, 7, 6, 5, 4 and 2, in that order.
		        CityRules.pushIndex( 9 - 1, this );
		        CityRules.pushIndex( 9 - 2, this );
		        CityRules.pushIndex( 9 - 3, this );
		        CityRules.pushIndex( 9 - 4, this );
		        CityRules.pushIndex( 9 - 5, this );
		        CityRules.pushIndex( 9 - 7, this );
		        break;
			}
			case 163:
		        CityRules.initType((short) 163, 0, 0, 0, this);
		        break;
			case 164:
			{
		        Viewport view;
		        Node node1;
		        Node node0;

		        // Kind 164 is the session that update(tick, dt) steps through states[1] from 1 to
		        // 4; it starts at 0, so nothing happens until states[1] is set to 1, and active
		        // selects generating a new city in that update.
		        CityRules.initType((short) 164, 9, 3, 3, this);

		        slots[8] = null;

		        states[1] = 0;

	            // Slot 4 is a kind-151 view, slot 2 a kind-18 overlay, slot 6 a Viewport and slot
	            // 3 a kind-30 node that update removes at stage 4.
	            node0 = new Node(151);
				slots[4] = node0;

				node0 = new Node(18);
		        slots[2] = node0;

		        active = 0x01;

	            view = new Viewport(null, 2);
				slots[6] = view;

				node1 = new Node(30);
		        slots[3] = node1;

		        counters[1] = ~ 0;
		        counters[2] = ~ 0;

		        // states[2] and counters 1 and 2 start at ~0, which is -1.
		        states[2] = ~ 0;

				slots[8] = new int[6];

		        node1 = new Node(13);
		        slots[0] = node1;

				CityRules.setOwner( this, ((Node) slots[3]) );
		        break;
			}
			case 166:
		        CityRules.initType((short) 166, 3, 0, 0, this);
		        break;
			case 167:
		        CityRules.initType((short) 167, 1, 0, 5, this);

		        slots[0] = null;
		        slots[0] = new int[3];

		        counters[0] = ~ 0;
		        counters[4] = ~ 0;
		        counters[3] = ~ 0;
		        counters[1] = ~ 0;

	            for( int idx = 0; idx < 3; ++idx )
				{
					((int[]) slots[0])[idx] = ~ 0;
				}
		        break;
			case 168:
			{
		        Resource resource;

		        CityRules.initType((short) 168, 4, 0, 0, this);

		        // Kind 36's execute compares the trimmed property against slots 0, 1, 3 and 2 in
		        // that order, so "NULL" gives product 0, "static" 1, "wap" 2 and "wapstatic" 3,
		        // and an unmatched value also gives 0.
		        resource = new Resource(CityRules.toBytes("static"), 0);
		        slots[1] = (Object) resource;

		        resource = new Resource(CityRules.toBytes("wap"), 0);
		        slots[3] = (Object) resource;

		        resource = new Resource(CityRules.toBytes("wapstatic"), 0);
		        slots[2] = (Object) resource;

		        resource = new Resource(CityRules.toBytes(""), 0);

		        resource = new Resource(CityRules.toBytes("NULL"), 0);
		        slots[0] = (Object) resource;
		        break;
			}
			case 169:
		        CityRules.initType((short) 169, 0, 0, 0, this);
		        break;
			case 170:
		        // Codes 170 and 186 call allocBuffer; kind 186's update then reads a short track
		        // from slot 2 and writes int values into slot 1.
		        CityRules.initType((short) 170, 2, 1, 1, this);
		        CityRules.allocBuffer(this);
		        break;
			case 173:
		        CityRules.initType((short) 173, 4, 7, 0, this);
		        CityRules.activate(this);
	            states[4] = -1;
		        break;
			case 176:
			{
		        CityRules.initType((short) 176, 1, 0, 3, this);

		        // Kind 176 is a clock: counters[1] is its speed in 16.16 fixed point, so 0x010000
		        // is 1.0, counters[0] the carried fraction, and slot 0 the Vector of children it
		        // steps each frame.
		        counters[1] = 0x010000;
		        counters[0] = 0;

		        Vector vector = new Vector(0, 32);
		        slots[0] = vector;
		        break;
			}
			case 179:
				CityRules.initType((short) 179, 0, 0, 0, this);
				break;
			case 180:
				CityRules.initType((short) 180, 0, 0, 0, this);
				break;
			case 182:
		        CityRules.initType((short) 182, 0, 0, 0, this);
		        break;
			case 185:
		        CityRules.initType((short) 185, 2, 0, 1, this);
		        break;
			case 186:
		        CityRules.initType((short) 186, 3, 1, 1, this);
		        CityRules.allocBuffer(this);
		        break;
			case 189:
			{
		        Node channels;

		        CityRules.initType((short) 189, 2, 2, 0, this);

		        slots[1] = null;

		        // states[0] and then states[1] are both set to 255.
		        states[0] = 255;

	            channels = new Node(9);
				slots[0] = channels;

				states[1] = states[0];

				// This node makes itself reachable through CityRules.global.slots[3] before slots[1]
				// is filled. Code that reaches it from there during this time will find slots[1]
				// still null.
				CityRules.global.slots[3] = this;

				Config[] configs;

				configs = new Config[1];
				for( int e = 0; e < 1; ++e )
				{
					configs[e] = new Config(3);
				}

				slots[1] = configs;
		        break;
			}
			case 190:
			{
		        CityRules.initType((short) 190, 2, 0, 0, this);

		        Node child;
		        // Kind 190's slot 0 is a kind-22 spawner; dispose unlinks it and clears its slot
		        // 6, and handleMessage works on it while slot 1 is set.
		        child = new Node(22);
		        slots[0] = child;
		        break;
			}
			case 191:
				CityRules.initType((short) 191, 0, 0, 0, this);
				break;
			default:
				// Unknown codes get kind 192 with no slots, states or counters.
				CityRules.initType((short) 192, 0, 0, 0, this);
				
				break;
		}
    }

	// Drops the references this node holds; which slots are released depends on its kind.
	public void dispose()
	{
		// A screen's slots[3] is the registry entry of its window group (bindChild): its reference
		// is given back, so that the group and those it needs can go (a new language loads anew).
		if(slots.length > 3 && slots[3] instanceof Node && ((Node)slots[3]).kind == 152)
		{
			CityRules.releaseEntry((Node)slots[3]);
			slots[3] = null;
		}
		// Most kinds fall to the default branch, which detaches the node from its container and
		// clears slot 3; kinds with their own case release their slots instead, and 32, 136 and
		// 162 do nothing.
		switch(kind)
		{
		case 32:
		case 136:
		// Kind 162 (a timer: three slots, no rectangle) is on no screen either.
		case 162:
			break;

		default:
			CityRules.setContainer(null, this);
			slots[3] = null;
			break;

		case 56:
			// Kind 56 first unlinks the kind-112 node in slot 27, then disposes and clears each
			// slot-17 node before the row loops below clear slot 17 again.
			CityRules.unlink((Node)null, (Node)slots[27]);
			for(int i = 0; i < 24; i++)
				if(((Node[])slots[17])[i] != null)
				{
					((Node[])slots[17])[i].dispose();
					((Node[])slots[17])[i] = null;
				}

			// These are the seven resources the constructor put in slot 24.
			for(int i = 0; i < 7; i++)
				((Resource[])slots[24])[i] = null;

			// Tables here are laid out as four rows: three entries per row in slots[33] and
			// slots[20], two pairs per entry in slots[32] and slots[17], and two slots per row in
			// slots[19], slots[29] and slots[18].
			for(int i = 0; i < 4; i++)
			{
				int rowBase = 3 * i;
				for(int j = 0; j < 3; j++)
				{
					// With i = 1 and j = 2 the index is 5, so the pair loop clears entries 10 and
					// 11 of slots 32 and 17.
					int index = rowBase + j;
					((Node[])slots[33])[index] = null;
					((Node[])slots[20])[index] = null;
					int pairBase = 2 * index;
					for(int k = 0; k < 2; k++)
					{
						Node pairNodes[] = (Node[])slots[32];
						int pair = pairBase + k;
						pairNodes[pair] = null;
						((Node[])slots[17])[pair] = null;
					}
				}
				// For row i = 3 these loops clear entries 6 and 7 of slots 19, 29 and 18, and
				// entry 3 of slot 28 below.
				int sideBase = 2 * i;
				for(int j = 0; j < 2; j++)
					((Node[])slots[19])[sideBase + j] = null;

				int slotBase = 2 * i;
				for(int j = 0; j < 2; j++)
				{
					Node slotNodes[] = (Node[])slots[29];
					int slot = slotBase + j;
					slotNodes[slot] = null;
					((Node[])slots[18])[slot] = null;
				}
				((Node[])slots[28])[i] = null;
			}
			// These slots are dropped without any release call.
			slots[23] = null;
			slots[26] = null;
			slots[31] = null;
			slots[22] = null;
			slots[21] = null;
			slots[30] = null;
			slots[16] = null;
			// The animation in slots[25] is updated before the slot is cleared, because the call
			// needs the reference.
			CityRules.releaseEntry((Node)slots[25]);
			slots[25] = null;
			// clearAll runs last, after every slot of this kind has been cleared or released.
			CityRules.clearAll(this);
			break;

		case 75:
		case 161:
		case 165:
		case 183:
			// Kinds 75, 161, 165 and 183 only clear slot 8 and call resetState; nothing else in
			// their slots is touched here.
			slots[8] = null;
			CityRules.resetState(this);
			break;

		case 193:
			// The session (kind 164) keeps the entry it works on in slots[7].
			Node current = CityRules.getSession();
			boolean sameSource = false;
			// This dereferences current without a null check, so getSession must return a node
			// here.
			if((Node)current.slots[7] != null && (Node)current.slots[7] == CityRules.getParentNode(CityRules.getCity()))
				sameSource = true;
			// When the session's entry is not the city's parent node, the parent node of this one
			// is disposed as well.
			if(!sameSource)
			{
				Node source = CityRules.getParentNode(this);
				source.dispose();
			}
			break;

		case 143:
			// Kind 143 leaves the front list and closes its sound first, then clears and releases
			// its parts, and disposes slot 5 last.
			CityRules.pullFront(this);
			CityRules.closeSound(this);
			slots[8] = null;
			slots[17] = null;
			slots[16] = null;
			if((Node)slots[9] != null)
			{
				CityRules.pullFront((Node)slots[9]);
				slots[9] = null;
			}
			// Slot 14 is passed to releaseEntry whether or not it is set; slots 9 and 19 are
			// handled only when set.
			CityRules.releaseEntry((Node)slots[14]);
			slots[14] = null;
			if((Node)slots[19] != null)
			{
				CityRules.releaseSubtree((Node)slots[19]);
				slots[19] = null;
			}
			slots[21] = null;
			slots[22] = null;
			((Node)slots[5]).dispose();
			break;

		case 149:
			// Kind 149 drops slots 9 and 10 before release runs on the node.
			slots[9] = null;
			slots[10] = null;
			CityRules.release(this);
			break;

		case 91:
		case 94:
		case 105:
		case 174:
			// These four kinds only release their resources.
			CityRules.releaseResources(this);
			break;

		case 40:
			// Kind 40 drops slot 0 and gives back slot 2, the entry its update took from
			// lookupSlot, when it is set.
			slots[0] = null;
			if((Node)slots[2] != null)
			{
				CityRules.releaseEntry((Node)slots[2]);
				slots[2] = null;
			}
			break;

		case 116:
		case 124:
			CityRules.releaseResources(this);
			break;

		case 146:
			// Slot 1 is the owner made by createOwner, a kind-175 node built on slot 11; its
			// slot-6 clock, which execute added and pushed to the front, is pulled and removed
			// from the owner's list before clearTarget.
			if((Node)slots[1] != null)
			{
				Node linked = (Node)slots[1];
				CityRules.pullFront((Node)linked.slots[6]);
				CityRules.removeFromList(linked, (Node)linked.slots[6]);
			}
			CityRules.clearTarget(this);
			break;

		case 126:
			// Kind 126 first unlinks the kind-112 node in slot 29 and detaches its two kind-111
			// nodes in slots 10 and 11 with setParent(null).
			CityRules.unlink((Node)null, (Node)slots[29]);
			slots[29] = null;
			CityRules.setParent(null, (Node)slots[10]);
			slots[10] = null;
			CityRules.setParent(null, (Node)slots[11]);
			slots[11] = null;
			slots[33] = null;
			slots[35] = null;
			slots[28] = null;
			slots[18] = null;
			slots[34] = null;
			slots[37] = null;
			slots[27] = null;
			slots[14] = null;
			// Only slot 12's nodes are disposed; the other arrays have their entries cleared by
			// length.
			for(int i = 0; i < 4; i++)
				if(((Node[])slots[12])[i] != null)
				{
					((Node[])slots[12])[i].dispose();
					((Node[])slots[12])[i] = null;
				}

			for(int i = 0; i < ((Node[])slots[38]).length; i++)
				((Node[])slots[38])[i] = null;

			for(int i = 0; i < ((Node[])slots[17]).length; i++)
				((Node[])slots[17])[i] = null;

			for(int i = 0; i < ((Node[])slots[16]).length; i++)
				((Node[])slots[16])[i] = null;

			for(int i = 0; i < ((Node[])slots[30]).length; i++)
				((Node[])slots[30])[i] = null;

			slots[19] = null;
			slots[20] = null;
			if((Node)slots[31] != null)
			{
				CityRules.releaseSubtree((Node)slots[31]);
				slots[31] = null;
			}
			slots[39] = null;
			slots[32] = null;
			// A sprite in slot 13 has its own slot 3 cleared and is reloaded through loadSprite
			// with its counters[0] before this node drops it.
			if((Node)slots[13] != null)
			{
				Node sprite = (Node)slots[13];
				sprite.slots[3] = null;
				CityRules.loadSprite(sprite.counters[0], sprite);
				slots[13] = null;
			}
			slots[15] = null;
			slots[36] = null;
			// Slots 23 and 22 hold what update looked up by era class, the shared era id and the
			// header, and both are given back.
			CityRules.releaseEntry((Node)slots[23]);
			slots[23] = null;
			CityRules.releaseEntry((Node)slots[22]);
			slots[22] = null;
			CityRules.release(this);
			break;

		case 71:
			// Kind 71 zeroes its whole tile table in slot 4 and gives back slot 1, the map entry
			// update took with lookupSlot(counters[5]).
			for(int i = 0; i < ((short[])slots[4]).length; i++)
				((short[])slots[4])[i] = 0;

			if((Node)slots[1] != null)
			{
				CityRules.releaseEntry((Node)slots[1]);
				slots[1] = null;
			}
			break;

		// A linked kind-133 node is removed from the shared vector in CityRules.global and returns
		// early with state 0, keeping slot 3; an unlinked one drops slot 3 and also ends with
		// state 0.
		case 133:
			if(CityRules.isQueued(this))
			{
				((Vector)CityRules.global.slots[4]).removeElement(this);
				flag = 0;
				return;
			}
			slots[3] = null;
			flag = 0;
			break;

		case 157:
			// Kind 157 comes from Node(int, int) with setStyle, and clearAll is its whole
			// teardown.
			CityRules.clearAll(this);
			break;

		case 95:
			// Kind 95 disposes the kind-23 group that execute built in slot 1 before dropping its
			// other slots.
			if((Node)slots[1] != null)
			{
				((Node)slots[1]).dispose();
				slots[1] = null;
			}
			slots[0] = null;
			slots[4] = null;
			slots[8] = null;
			slots[7] = null;
			slots[2] = null;
			slots[3] = null;
			// Slots 6 and 5 hold the two entries update took from lookupSlot, given back here when
			// set.
			if((Node)slots[6] != null)
			{
				CityRules.releaseEntry((Node)slots[6]);
				slots[6] = null;
			}
			if((Node)slots[5] != null)
			{
				CityRules.releaseEntry((Node)slots[5]);
				slots[5] = null;
			}
			break;

		case 79:
			((Node)slots[13]).dispose();
			CityRules.setContainer(null, (Node)slots[13]);
			((Node)slots[14]).disposeChildren();
			// The three tip resources in slot 10 are cleared by length, and slot 12 is the era
			// entry update looked up.
			for(int i = 0; i < ((Resource[])slots[10]).length; i++)
				((Resource[])slots[10])[i] = null;

			CityRules.releaseEntry((Node)slots[12]);
			slots[12] = null;
			slots[9] = null;
			CityRules.releaseResources(this);
			break;

		case 132:
			// resetAll runs before releaseAll.
			CityRules.resetAll(this);
			CityRules.releaseAll(this);
			break;

		case 115:
			// Each set slot-12 node is disposed and both it and the same slot-18 index cleared;
			// slots 18 and 17 are then cleared in full by length.
			slots[8] = null;
			slots[15] = null;
			for(int i = 0; i < 5; i++)
				if(((Node[])slots[12])[i] != null)
				{
					((Node[])slots[12])[i].dispose();
					((Node[])slots[12])[i] = null;
					((Node[])slots[18])[i] = null;
				}

			for(int i = 0; i < ((Node[])slots[18]).length; i++)
				((Node[])slots[18])[i] = null;

			for(int i = 0; i < ((Node[])slots[17]).length; i++)
				((Node[])slots[17])[i] = null;

			CityRules.clearTarget(this);
			break;

		case 99:
			((Node)slots[5]).dispose();
			break;

		case 153:
			// Kind 153 releases its streams before the container detach and slot-3 clear that the
			// default branch also does.
			CityRules.releaseStreams(this);
			CityRules.setContainer(null, this);
			slots[3] = null;
			break;

		case 134:
			// These ten slot-7 nodes are the ones execute built from slot 15; each is disposed and
			// both arrays cleared at its index.
			for(int i = 0; i < 10; i++)
				if(((Node[])slots[7])[i] != null)
				{
					((Node[])slots[7])[i].dispose();
					((Node[])slots[7])[i] = null;
					((Node[])slots[15])[i] = null;
				}

			// Slot 6 is the tab node execute built from slot 11's parent.
			if((Node)slots[6] != null)
			{
				((Node)slots[6]).dispose();
				slots[6] = null;
				slots[6] = null;
			}
			slots[5] = null;
			for(int i = 0; i < ((Node[])slots[8]).length; i++)
				((Node[])slots[8])[i] = null;

			slots[9] = null;
			slots[11] = null;
			slots[12] = null;
			// Slot 10 is the entry update looked up, given back when set.
			if((Node)slots[10] != null)
			{
				CityRules.releaseEntry((Node)slots[10]);
				slots[10] = null;
			}
			slots[14] = null;
			break;

		case 100:
			// Only the first counters[2] entries are visited, so counters[2] must not exceed the
			// length of slots[14] or slots[19].
			for(int i = 0; i < counters[2]; i++)
				if(((Node[])slots[14])[i] != null)
				{
					((Node[])slots[14])[i].dispose();
					((Node[])slots[14])[i] = null;
					((Node[])slots[19])[i] = null;
				}

			slots[15] = null;
			slots[16] = null;
			slots[13] = null;
			slots[10] = null;
			CityRules.release(this);
			break;

		case 69:
			// execute placed slot 13 in slot 14's container; here it is detached with a null
			// container, and slot 11, filled by update from lookupSlot, is given back.
			if((Node)slots[13] != null)
			{
				CityRules.setContainer(null, (Node)slots[13]);
				slots[13] = null;
			}
			slots[14] = null;
			if((Node)slots[11] != null)
			{
				CityRules.releaseEntry((Node)slots[11]);
				slots[11] = null;
			}
			slots[15] = null;
			slots[8] = null;
			CityRules.resetState(this);
			break;

		// Kind 110 disposes the child nodes in slots[8] and slots[7] but leaves them in their
		// arrays.
		case 110:
			slots[2] = null;
			for(int i = 0; i < 4; i++)
				if(((Node[])slots[8])[i] != null)
					((Node[])slots[8])[i].dispose();

			for(int i = 0; i < 300; i++)
				if(((Node[])slots[7])[i] != null)
					((Node[])slots[7])[i].dispose();

			// Slot 3 is given back only when set, while slot 0 is simply dropped.
			if((Node)slots[3] != null)
			{
				CityRules.releaseEntry((Node)slots[3]);
				slots[3] = null;
			}
			slots[0] = null;
			// The 45 surfaces from the constructor are cleared by length.
			for(int i = 0; i < ((Surface[])slots[1]).length; i++)
				((Surface[])slots[1])[i] = null;

			if((Node)slots[6] != null)
			{
				// Each list entry's key is hashed and scaled against the entry count to find its
				// slot in slots[5]; that slot is cleared and its node passed to releaseEntry,
				// which may receive null if the slot was empty.
				int entryCount = CityRules.countEntries((Node)slots[6]);
				for(ListNode entry = (ListNode)((Node)((Node)slots[6]).slots[7]).slots[0]; entry != null; entry = entry.next)
				{
					int hash = CityRules.getKind(entry.cell);
					int slotIndex = CityRules.hashSlot(entryCount, hash);
					Node released = ((Node[])slots[5])[slotIndex];
					((Node[])slots[5])[slotIndex] = null;
					CityRules.releaseEntry(released);
				}

			}
			// Slot 6 is cleared only after the walk above, which reads the list through its slot
			// 7.
			slots[10] = null;
			if((Node)slots[4] != null)
			{
				CityRules.releaseEntry((Node)slots[4]);
				slots[4] = null;
			}
			slots[6] = null;
			break;

		case 181:
			CityRules.releaseAll(this);
			break;

		case 131:
			if((Node[])slots[11] != null)
			{
				// Only the first counters[7] entries are cleared; counters[7] is then set to 0 so a
				// repeated call clears nothing.
				for(int i = 0; i < counters[7]; i++)
					((Node[])slots[11])[i] = null;

			}
			slots[11] = null;
			counters[7] = 0;
			CityRules.clearTarget(this);
			break;

		case 51:
		case 59:
		case 92:
		case 172:
			// These four kinds need only clearTarget.
			CityRules.clearTarget(this);
			break;

		case 41:
			slots[13] = null;
			slots[10] = null;
			CityRules.release(this);
			break;

		case 117:
			// Kind 117 drops slot 0 and gives back slot 2, the entry update took, when it is set.
			slots[0] = null;
			if((Node)slots[2] != null)
			{
				CityRules.releaseEntry((Node)slots[2]);
				slots[2] = null;
			}
			break;

		case 128: 
			// The eight-entry Node array in slot 10 from the three-boolean constructor is cleared
			// by length before release.
			for(int i = 0; i < ((Node[])slots[10]).length; i++)
				((Node[])slots[10])[i] = null;

			slots[9] = null;
			if((Node)slots[11] != null)
			{
				CityRules.releaseSubtree((Node)slots[11]);
				slots[11] = null;
			}
			CityRules.release(this);
			break;

		// Kind 158 may turn power off only if slots[10] is pure and slots[9] has changed; this check
		// runs before slots[10] is pulled and disposed.
		case 158: 
			if((Node)slots[10] != null)
			{
				if(CityRules.isLoaded((Node)slots[10]))
					if(CityRules.hasChanged((Node)slots[9]))
						CityRules.setPowered(false, this);
				// Slot 10 is the kind-49 panel from the constructor; it leaves the front list, is
				// disposed and then detached from its container.
				CityRules.pullFront((Node)slots[10]);
				((Node)slots[10]).dispose();
				CityRules.setContainer(null, (Node)slots[10]);
			}
			// After the panel, the command state goes through clearCommands, clearSpecial and
			// releaseDone, and the kind-39 list in slot 17 releases its commands.
			CityRules.clearCommands(this);
			CityRules.clearSpecial(this);
			CityRules.releaseDone(this);
			((Node)slots[17]).disposeChildren();
			// Slot 14 holds the Command that update(tick, dt) starts for an event; it is unhooked
			// with removeListener before it is dropped.
			if((Command)slots[14] != null)
			{
				CityRules.removeListener((Command)slots[14], this);
				slots[14] = null;
			}
			CityRules.releaseHandler(this);
			((Node)slots[8]).disposeChildren();
			slots[18] = null;
			Node root = CityRules.getRoot();
			// rootSource is read through the root's slot 10 even when slots[16] is null, so that
			// chain must not be null.
			Node rootSource = (Node)((Node)root.slots[10]).slots[9];
			// update made the slot-16 control the owner of rootSource through setOwner; when slot
			// 16 is set, rootSource is refreshed, its owner set back to null and the control given
			// back.
			if((Node)slots[16] != null)
			{
				CityRules.refreshSource(rootSource);
				CityRules.getStats(rootSource);
				CityRules.setOwner(null, rootSource);
				CityRules.releaseEntry((Node)slots[16]);
			}
			CityRules.releaseResources(this);
			break;

		case 90:
			// Kind 90 detaches its kind-111 node in slot 16 first, gives back slot 18, which
			// update looked up by the base value, and ends with clearAll.
			CityRules.setParent(null, (Node)slots[16]);
			slots[19] = null;
			slots[22] = null;
			slots[24] = null;
			slots[16] = null;
			slots[15] = null;
			slots[21] = null;
			CityRules.releaseEntry((Node)slots[18]);
			slots[18] = null;
			CityRules.clearAll(this);
			break;

		case 190: 
			// Kind 190 unlinks its kind-22 child and clears that child's slot 6, the same slot
			// handleMessage clears when a finish message arrives.
			Node target = (Node)slots[0];
			CityRules.unlink((Node)null, target);
			target.slots[6] = null;
			slots[1] = null;
			break;

		case 187:
			// The resource array sized by countSlots is cleared by length, then the submit entry
			// that update made once in slot 2 is given back.
			Resource slotResources[] = (Resource[])slots[1];
			for(int i = 0; i < slotResources.length; i++)
				slotResources[i] = null;

			if((Node)slots[2] != null)
			{
				CityRules.releaseEntry((Node)slots[2]);
				slots[2] = null;
			}
			slots[0] = null;
			break;

		case 103:
			CityRules.release(this);
			break;

		case 96: 
			CityRules.resetState(this);
			break;

		case 155:
			// Slot 3 of a kind-155 node is its kind-72 index node; its five and four resources are
			// cleared in place, and then slot 5, the entry update looked up, is given back.
			Node holder = (Node)slots[3];
			Resource holderResources[] = (Resource[])holder.slots[1];
			for(int i = 0; i < 5; i++)
				holderResources[i] = null;

			holder.slots[0] = null;
			holderResources = (Resource[])holder.slots[2];
			for(int i = 0; i < 4; i++)
				holderResources[i] = null;

			CityRules.releaseEntry((Node)slots[5]);
			slots[5] = null;
			break;

		case 178:
			CityRules.clearTarget(this);
			break;

		case 150: 
			slots[3] = null;
			slots[0] = null;
			slots[1] = null;
			slots[2] = null;
			slots[4] = null;
			if((Node)slots[5] != null)
			{
				CityRules.releaseEntry((Node)slots[5]);
				slots[5] = null;
			}
			break;

		// pairFlag records whether the second entry of slots[3] was set before any clearing starts;
		// entries of slots[3] are pulled only when the matching slots[4] entry is present.
		case 118:
			int pairFlag = 0;
			if(((Node[])slots[3])[1] != null)
				pairFlag = 1;
			// Entry 1 of slot 4, and of slot 3 when pairFlag is set, has counters[2] reset and its
			// offset zeroed before any entry is pulled.
			if(((Node[])slots[4])[1] != null)
			{
				((Node[])slots[4])[1].counters[2] = 0;
				CityRules.setOffset((short) 0, (short) 0, ((Node[])slots[4])[1]);
			}
			if(pairFlag != 0)
			{
				((Node[])slots[3])[1].counters[2] = 0;
				CityRules.setOffset((short) 0, (short) 0, ((Node[])slots[3])[1]);
			}
			// If slots[3][1] was set, each index whose slot-4 node is present pulls both that node
			// and the slot-3 node at the same index; if it was null, only slot-4 nodes are pulled.
			for(int i = 0; i < 2; i++)
			{
				((Node[])slots[1])[i] = null;
				((Node[])slots[0])[i] = null;
				if(((Node[])slots[4])[i] != null)
				{
					CityRules.pullFront(((Node[])slots[4])[i]);
					((Node[])slots[4])[i] = null;
					if(pairFlag != 0)
					{
						CityRules.pullFront(((Node[])slots[3])[i]);
						((Node[])slots[3])[i] = null;
					}
				}
			}

			// Slot 6 is dropped without a release, while slot 2, the entry update looked up, is
			// given back.
			slots[6] = null;
			if((Node)slots[2] != null)
			{
				CityRules.releaseEntry((Node)slots[2]);
				slots[2] = null;
			}
			break;

		case 188:
			// The three timer nodes in slots 22, 24 and 23 are reset with resetNode(true) before
			// the image tables are cleared.
			if((Node)slots[22] != null)
			{
				CityRules.resetNode(true, (Node)slots[22]);
				slots[22] = null;
			}
			if((Node)slots[24] != null)
			{
				CityRules.resetNode(true, (Node)slots[24]);
				slots[24] = null;
			}
			if((Node)slots[23] != null)
			{
				CityRules.resetNode(true, (Node)slots[23]);
				slots[23] = null;
			}
			// The twelve byte buffers in slot 10, three pictures in slot 15 and three resources in
			// slot 16 are cleared by length; the constructor created them at these sizes.
			byte buffers[][] = (byte[][])slots[10];
			for(int i = 0; i < buffers.length; i++)
				buffers[i] = null;

			Picture dataItems[] = (Picture[])slots[15];
			for(int i = 0; i < dataItems.length; i++)
				dataItems[i] = null;

			Resource resourceItems[] = (Resource[])slots[16];
			for(int i = 0; i < resourceItems.length; i++)
				resourceItems[i] = null;

			slots[14] = null;
			slots[29] = null;
			slots[25] = null;
			slots[13] = null;
			slots[20] = null;
			slots[21] = null;
			slots[18] = null;
			slots[26] = null;
			CityRules.clearTarget(this);
			break;

		case 185:
			Node slotOwner = CityRules.getTask(CityRules.getCity());
			// For each of the first counters[3] buildings, the slot is looked up; the result is not
			// used.
			if((slotOwner = (Node)slotOwner.slots[5]) != null)
			{
				for(int i = 0; i < slotOwner.counters[3]; i++)
				{
					CityRules.lookupSlot(((Building[])slotOwner.slots[0])[i].slot);
				}

			}
			// Slot 0 is the entry update looked up, given back when set.
			slots[1] = null;
			if((Node)slots[0] != null)
			{
				CityRules.releaseEntry((Node)slots[0]);
				slots[0] = null;
			}
			break;

		case 7:
			slots[10] = null;
			CityRules.release(this);
			break;

		case 26:
		case 154:
			slots[12] = null;
			CityRules.clearTarget(this);
			break;

		case 1:
			// Kind 1 from Node(Node, int) detaches slot 2 only when set but clears it either way,
			// and gives back slot 0, the entry update looked up.
			if((Node)slots[2] != null)
				CityRules.setContainer(null, (Node)slots[2]);
			slots[2] = null;
			slots[1] = null;
			if((Node)slots[0] != null)
			{
				CityRules.releaseEntry((Node)slots[0]);
				slots[0] = null;
			}
			break;

		case 4:
			// Kind 4 releases slot 1 as a subtree, detaches slot 2 and gives back slot 0, each
			// only when set.
			if((Node)slots[1] != null)
			{
				CityRules.releaseSubtree((Node)slots[1]);
				slots[1] = null;
			}
			if((Node)slots[2] != null)
			{
				CityRules.setContainer(null, (Node)slots[2]);
				slots[2] = null;
			}
			if((Node)slots[0] != null)
			{
				CityRules.releaseEntry((Node)slots[0]);
				slots[0] = null;
			}
			break;

		// Kind 18 disposes both children, the kind-110 and kind-150 nodes from its constructor,
		// and then clears slot 2.
		case 18:
			((Node)slots[0]).dispose();
			((Node)slots[1]).dispose();
			slots[2] = null;
			break;

		case 23:
			// Kind 23 holds three commands in slot 0 and three toggles in slot 2, filled by kind
			// 95's execute; each command is disposed and each toggle detached from its container.
			for(int i = 0; i < 3; i++)
			{
				Node child = ((Node[])slots[0])[i];
				if(child != null)
				{
					child.dispose();
					((Node[])slots[0])[i] = null;
				}
				Node attached = ((Node[])slots[2])[i];
				if(attached != null)
				{
					CityRules.setContainer(null, attached);
					((Node[])slots[2])[i] = null;
				}
			}
			break;

		// Kind 49 disposes slot 5 before leaving the front list, then disposes its children in
		// slots 8, 6 and 12 and unhooks the Viewport in slot 9 from its target.
		case 49:
			((Node)slots[5]).dispose();
			CityRules.pullFront(this);
			((Node)slots[8]).dispose();
			((Node)slots[6]).dispose();
			((Node)slots[12]).dispose();
			slots[13] = null;
			slots[11] = null;
			((Viewport)slots[9]).target = null;
			slots[7] = null;
			if((Node)slots[10] != null)
			{
				CityRules.releaseEntry((Node)slots[10]);
				slots[10] = null;
			}
			break;

		case 57:
			// Kind 57 gives back slot 0 when set; slot 1 only held slot 0's own slot 0, so it is
			// just dropped.
			if((Node)slots[0] != null)
				CityRules.releaseEntry((Node)slots[0]);
			slots[1] = null;
			slots[0] = null;
			break;

		case 111:
			// Kind 111 disposes the kind-144 node that execute built in slot 1 and gives back slot
			// 2, the entry update looked up.
			if((Node)slots[1] != null)
			{
				((Node)slots[1]).dispose();
				slots[1] = null;
			}
			slots[0] = null;
			CityRules.releaseEntry((Node)slots[2]);
			slots[2] = null;
			break;

		case 119:
			// Kind 119 disposes slot 25 when set and drops slots 24 and 26 to 28 before
			// releaseAll.
			slots[24] = null;
			if((Node)slots[25] != null)
			{
				((Node)slots[25]).dispose();
				slots[25] = null;
			}
			slots[27] = null;
			slots[28] = null;
			slots[26] = null;
			CityRules.releaseAll(this);
			break;

		case 129:
			// Each Block is handled by its mode: a non-zero mode is only passed to freeChannel,
			// while mode 0 first drops its buffer and gives back its owner entry.
			Block first = (Block)slots[1];
			if(first.mode != 0)
			{
				CityRules.freeChannel(first);
			} else
			{
				first.buffer = null;
				if(first.owner != null)
				{
					CityRules.releaseEntry(first.owner);
					first.owner = null;
				}
				CityRules.freeChannel(first);
			}
			Block second = (Block)slots[2];
			if(second.mode != 0)
			{
				CityRules.freeChannel(second);
				// This break skips only the mode-0 steps below, since the second channel is the
				// last step.
				break;
			}
			second.buffer = null;
			if(second.owner != null)
			{
				CityRules.releaseEntry(second.owner);
				second.owner = null;
			}
			CityRules.freeChannel(second);
			break;

		case 130:
			// Slot 13 is the node execute sizes this rectangle from; here it is detached from its
			// container after slot 11 is released as a subtree.
			slots[10] = null;
			slots[5] = null;
			slots[6] = null;
			slots[12] = null;
			if((Node)slots[11] != null)
			{
				CityRules.releaseSubtree((Node)slots[11]);
				slots[11] = null;
			}
			if((Node)slots[13] != null)
			{
				CityRules.setContainer(null, (Node)slots[13]);
				slots[13] = null;
			}
			for(int i = 0; i < ((Resource[])slots[7]).length; i++)
				((Resource[])slots[7])[i] = null;

			if((Node)slots[8] != null)
			{
				CityRules.releaseEntry((Node)slots[8]);
				slots[8] = null;
			}
			break;

		case 151:
			// Its tile pictures (the constructor's Surface[9]) are let go.
			for(int i = 0; i < ((Surface[])slots[1]).length; i++)
				((Surface[])slots[1])[i] = null;

			// Slot 2 is given back only when set, then slots 2, 3 and 0 are dropped.
			if((Node)slots[2] != null)
				CityRules.releaseEntry((Node)slots[2]);
			slots[2] = null;
			slots[3] = null;
			slots[0] = null;
			break;

		}
	}

	/**
	 * i is a size or seed and code picks the kind; kinds 157, 56, 90, 181, 119 and 132 are all set up
	 * as kind 157.
	 */
	public Node(int i, int code)
	{
		// The test is written as a negation, so the kind-157 set-up sits in the final else branch
		// and every other code is handled inside this one.
		if(code != 157 && code != 56 && code != 90 && code != 181 && code != 119 && code != 132)
		{
			if(code == 24)
			{
				// For code 24, i is a byte length: counters[0] records it and slot 0 gets a byte
				// array of that size, so a negative i throws NegativeArraySizeException.
				CityRules.initType((short)24, 1, 0, 2, this);
				slots[0] = null;
				counters[0] = i;
				slots[0] = new byte[i];
				return;
			}
			if(code != 71)
			{
				if(code == 187)
				{
					CityRules.initType((short)187, 3, 0, 1, this);
					slots[1] = null;
					// Kinds 108 and 164 pass a city level as i here.
					counters[0] = i;
					// The resource array length comes from countSlots: one entry for each building
					// type. countSlots also runs this node's update().
					Resource slotResources[] = new Resource[CityRules.countOf(CityRules.countSlots(this))];
					slots[1] = slotResources;
				} else
				{
					// Any other code becomes kind 103, with i passed to resetBuffer.
					CityRules.initType((short)103, 9, 7, 2, this);
					CityRules.resetBuffer(i, this);
				}
				return;
			}
			CityRules.initType((short)71, 5, 0, 6, this);
			slots[4] = null;
			// Kind 71 gets fixed-size tables, and counters 1 through 4 start at -1.
			short table[] = new short[14523];
			slots[4] = table;
			int buffer[] = new int[454];
			slots[2] = buffer;
			buffer = new int[454];
			slots[3] = buffer;
			// The palette is built with this node as its first argument before the tables are
			// used.
			Palette palette = new Palette(this, 0);
			slots[0] = palette;
			counters[1] = -1;
			counters[2] = -1;
			counters[3] = -1;
			counters[4] = -1;
			int base = 2162754;
			// counters[5] is the resource id of map i.
			int resourceId = CityRules.mapResourceId(base, i);
			counters[5] = resourceId;
			return;
		} else
		{
			CityRules.initType((short)157, 15, 8, 8, this);
			CityRules.setStyle(i, this);
			return;
		}
	}

    /**
     * Runs a kind's one-shot set-up or refresh: screens relink and fill their texts, kind 37
     * builds the app's shared parts, and any kind without a case falls back to update(0, 0).
     */
    public void execute() {
        switch (kind) {
            default:
                // update(0, 0) passes a zero time step, so countdowns driven by dt in the frame
                // update do not move.
                update(0, 0);
                return;
            case 1:
            case 4:
            case 32:
            case 136:
            case 190:
                return;
            // Kind 18 runs only its kind-110 child in slot 0; the kind-150 child in slot 1 is not
            // run here.
            case 18:
                ((Node) slots[0]).execute();
                return;
            case 26:
                CityRules.layoutWindow(this);
                return;
            case 36: {
                Node task = CityRules.global;
                // The name store is created once on first use and kept on the shared global node (CityRules.global),
                // so later runs reuse it.
                if (task.slots[2] == null) {
                    Node storage = new Node(168);
                    task.slots[2] = storage;
                }

                Node names = (Node) task.slots[2];
                // The property value is trimmed and lower-cased into value before it is compared,
                // so the stored names it is matched against must already be lower case with no
                // surrounding blanks.
                Resource value = new Resource(CityRules.getAppProperty(CityRules.toBytes("MG_Impl")), 0);
                new Resource(CityRules.getAppProperty(CityRules.toBytes("MG_Impl")), 0);
                int end = CityRules.stringLength(value.bytes);
                int start = 0;
                // For a value of two blanks, "wap" and a tab, start moves to 2 and i back to 4, so
                // the slice of length 3 is "wap", which matches slots[3] and gives p 2.
                int i = end - 1;

                // trim spaces and tabs from both ends, then compare in lower case
                for (; start < end && (value.bytes[start] == 32 || value.bytes[start] == 9); start++) {
                }
                // An empty or all-blank value leaves start at end and i at end - 1, so the slice
                // has length 0.
                for (; i > start && (value.bytes[i] == 32 || value.bytes[i] == 9); i--) {
                }
                CityRules.copyResource(CityRules.sliceBytes(start, i - start + 1, value), value);
                // Lower-casing runs on the trimmed copy, so an upper-case property value matches
                // too.
                CityRules.lowerCaseAscii(value);
                int p;
                if (CityRules.textEquals((Resource) names.slots[0], value)) {
                    p = 0;
                } else if (CityRules.textEquals((Resource) names.slots[1], value)) {
                    p = 1;
                } else if (CityRules.textEquals((Resource) names.slots[3], value)) {
                    p = 2;
                } else if (CityRules.textEquals((Resource) names.slots[2], value)) {
                    p = 3;
                } else {
                    p = 0;
                }

                // p picks the product set that loadProducts loads; an unmatched name gives 0 just
                // as the "NULL" entry does.
                CityRules.loadProducts(p, this);
                return;
            }
            case 37: {
                // Each part goes into a fixed slot: 8 the kind-68 locale list, 9 a kind-107 node,
                // 2 a kind-31 node, 16 a kind-167 node, 4 a kind-29 node that also sets the root's
                // slot-9 language node, and 6 a kind-61 node.
                slots[8] = new Node(68);
                slots[9] = new Node(107);
                slots[2] = new Node(31);
                slots[16] = new Node(167);
                slots[4] = new Node(29);
                slots[6] = new Node(61);
                // Two records are built from the prefix "a" and the numbers 1 and 2, each with six
                // kind-24 sections; kind 50's update later loads both and keeps the one with the
                // higher counters[1].
                Node[] saves = new Node[2];
                Resource empty = new Resource(0);
                Resource prefix = new Resource(CityRules.appendedTo(CityRules.toBytes("a"), empty), 0);
                // Each save gets its own six kind-24 sections from createSections; the fourth argument
                // 98 is the kind.
                saves[0] = new Node(CityRules.appendedTo(new Resource(1, 0), prefix), CityRules.createSections(saves), 6, 98);
                saves[1] = new Node(CityRules.appendedTo(new Resource(2, 0), prefix), CityRules.createSections(saves), 6, 98);
                slots[3] = saves;

                // Slot 0 is the kind-160 script, slot 17 the kind-164 session and slot 5 a
                // kind-108 node given the session as its data, kept in its slot 6.
                slots[0] = new Node(160);
                slots[17] = new Node(164);
                slots[5] = new Node((Node) slots[17], 108);
                slots[7] = new Node(88);
                slots[15] = new Node(87);
                slots[14] = new Node(141);

                // The Action gets slot 15 (kind 87) as screenManager and slot 14 (kind 141) as
                // slot1; kinds 50 and 108 post ids to the Action at the root's
                // slots[10].slots[11].
                slots[11] = new Action(0);
                Action action = (Action) slots[11];
                action.screenManager = (Node) slots[15];
                action.slot1 = (Node) slots[14];
                // Only indicators 2, 3 and 4 are created; kind 87's update skips null entries
                // among the seven.
                Indicator[] indicators = new Indicator[7];
                indicators[2] = new Indicator(3);
                indicators[3] = new Indicator(2);
                indicators[4] = new Indicator(1);
                slots[12] = indicators;

                // Slot 10 gets 21 Flag entries; each is stored at its own index after applyValue,
                // not at the position of its variable.
                slots[10] = new Flag[21];
                // Slot 1 is a kind-113 node whose slot 1 is replaced by the four values 7 to 10,
                // with counters[2] recording the count.
                slots[1] = new Node(113);
                int[] X = new int[4];
                X[0] = 7;
                X[1] = 8;
                X[2] = 9;
                X[3] = 10;
                Node surface = (Node) slots[1];
                surface.slots[1] = null;
                surface.slots[1] = new int[4];
                surface.counters[2] = 4;
                for (int i = 0; i < 4; i++) {
                    ((int[]) surface.slots[1])[i] = X[i];
                }
                // applyValue gets the flag's id, the row, the length 4 and a last argument from 0
                // to 3; for row 0 that is (0, {8, 9, 8, 9}, 4, 0).
                int[] row0 = new int[4];
                row0[0] = 8;
                row0[1] = 9;
                row0[2] = 8;
                row0[3] = 9;
                Flag entry0 = new Flag(6);
                CityRules.applyValue(0, row0, 4, 0, entry0);
                ((Flag[]) slots[10])[entry0.index] = entry0;
                int[] row1 = new int[4];
                row1[0] = 11;
                row1[1] = 12;
                row1[2] = 13;
                row1[3] = 8;
                Flag entry1 = new Flag(7);
                CityRules.applyValue(1, row1, 4, 0, entry1);
                ((Flag[]) slots[10])[entry1.index] = entry1;
                int[] row2 = new int[4];
                row2[0] = 10;
                row2[1] = 11;
                row2[2] = 10;
                row2[3] = 11;
                Flag entry2 = new Flag(7);
                CityRules.applyValue(2, row2, 4, 0, entry2);
                ((Flag[]) slots[10])[entry2.index] = entry2;
                int[] row3 = new int[4];
                row3[0] = 15;
                row3[1] = 14;
                row3[2] = 15;
                row3[3] = 16;
                Flag entry3 = new Flag(3);
                CityRules.applyValue(3, row3, 4, 2, entry3);
                ((Flag[]) slots[10])[entry3.index] = entry3;

                int[] row4 = new int[4];
                row4[0] = 13;
                row4[1] = 13;
                row4[2] = 12;
                row4[3] = 11;
                Flag entry4 = new Flag(6);
                CityRules.applyValue(4, row4, 4, 3, entry4);
                ((Flag[]) slots[10])[entry4.index] = entry4;
                int[] row5 = new int[4];
                row5[0] = 11;
                row5[1] = 11;
                row5[2] = 12;
                row5[3] = 13;
                Flag entry5 = new Flag(6);
                CityRules.applyValue(5, row5, 4, 3, entry5);
                ((Flag[]) slots[10])[entry5.index] = entry5;
                int[] row6 = new int[4];
                row6[0] = 16;
                row6[1] = 16;
                row6[2] = 16;
                row6[3] = 16;
                Flag entry6 = new Flag(1);
                CityRules.applyValue(6, row6, 4, 0, entry6);
                ((Flag[]) slots[10])[entry6.index] = entry6;
                int[] row7 = new int[4];
                row7[0] = 15;
                row7[1] = 14;
                row7[2] = 15;
                row7[3] = 8;
                Flag entry7 = new Flag(1);
                // Entries 7 and 8 are passed their ids in swapped order (8 for row7, 7 for row8); the
                // array slot follows entry.index, not the variable name.
                CityRules.applyValue(8, row7, 4, 0, entry7);
                ((Flag[]) slots[10])[entry7.index] = entry7;
                int[] row8 = new int[4];
                row8[0] = 15;
                row8[1] = 14;
                row8[2] = 15;
                row8[3] = 9;
                Flag entry8 = new Flag(1);
                CityRules.applyValue(7, row8, 4, 0, entry8);
                ((Flag[]) slots[10])[entry8.index] = entry8;
                int[] row9 = new int[4];
                row9[0] = 15;
                row9[1] = 14;
                row9[2] = 15;
                row9[3] = 11;
                Flag entry9 = new Flag(5);
                CityRules.applyValue(9, row9, 4, 1, entry9);
                ((Flag[]) slots[10])[entry9.index] = entry9;
                int[] row10 = new int[4];
                row10[0] = 15;
                row10[1] = 14;
                row10[2] = 15;
                row10[3] = 12;
                Flag entry10 = new Flag(5);
                CityRules.applyValue(10, row10, 4, 1, entry10);
                ((Flag[]) slots[10])[entry10.index] = entry10;
                int[] row11 = new int[4];
                row11[0] = 15;
                row11[1] = 14;
                row11[2] = 15;
                row11[3] = 13;
                Flag entry11 = new Flag(5);
                CityRules.applyValue(11, row11, 4, 1, entry11);
                ((Flag[]) slots[10])[entry11.index] = entry11;
                int[] row12 = new int[4];
                row12[0] = 15;
                row12[1] = 14;
                row12[2] = 15;
                row12[3] = 14;
                Flag entry12 = new Flag(5);
                CityRules.applyValue(12, row12, 4, 1, entry12);
                ((Flag[]) slots[10])[entry12.index] = entry12;
                int[] row13 = new int[4];
                row13[0] = 15;
                row13[1] = 14;
                row13[2] = 16;
                row13[3] = 9;
                Flag entry13 = new Flag(5);
                CityRules.applyValue(13, row13, 4, 0, entry13);
                ((Flag[]) slots[10])[entry13.index] = entry13;
                int[] row14 = new int[4];
                row14[0] = 14;
                row14[1] = 14;
                row14[2] = 14;
                row14[3] = 14;
                Flag entry14 = new Flag(7);
                CityRules.applyValue(14, row14, 4, 0, entry14);
                ((Flag[]) slots[10])[entry14.index] = entry14;
                int[] row15 = new int[4];
                row15[0] = 10;
                row15[1] = 12;
                row15[2] = 10;
                row15[3] = 12;
                Flag entry15 = new Flag(7);
                CityRules.applyValue(15, row15, 4, 0, entry15);
                ((Flag[]) slots[10])[entry15.index] = entry15;
                int[] row16 = new int[4];
                row16[0] = 13;
                row16[1] = 13;
                row16[2] = 13;
                row16[3] = 13;
                Flag entry16 = new Flag(0);
                CityRules.applyValue(16, row16, 4, 1, entry16);
                ((Flag[]) slots[10])[entry16.index] = entry16;
                int[] row17 = new int[4];
                row17[0] = 14;
                row17[1] = 15;
                row17[2] = 16;
                row17[3] = 13;
                Flag entry17 = new Flag(2);
                CityRules.applyValue(17, row17, 4, 1, entry17);
                ((Flag[]) slots[10])[entry17.index] = entry17;
                int[] row18 = new int[4];
                row18[0] = 15;
                row18[1] = 12;
                row18[2] = 9;
                row18[3] = 7;
                Flag entry18 = new Flag(7);
                CityRules.applyValue(18, row18, 4, 0, entry18);
                ((Flag[]) slots[10])[entry18.index] = entry18;
                int[] row19 = new int[4];
                row19[0] = 8;
                row19[1] = 9;
                row19[2] = 10;
                row19[3] = 9;
                Flag entry19 = new Flag(4);
                CityRules.applyValue(19, row19, 4, 1, entry19);
                ((Flag[]) slots[10])[entry19.index] = entry19;
                int[] row20 = new int[4];
                row20[0] = 12;
                row20[1] = 12;
                row20[2] = 12;
                row20[3] = 12;
                Flag entry20 = new Flag(7);
                CityRules.applyValue(20, row20, 4, 0, entry20);
                ((Flag[]) slots[10])[entry20.index] = entry20;

                // The kind-36 node is created last and kept in slots[13].
                Node products = new Node(36);
                slots[13] = products;
                return;
            }
            case 40:
                counters[4] = 0;
                return;
            case 42: {
                // Starting from counters[1]'s current value, the loop takes members until the
                // iterator runs out or counters[1] reaches 4; from 1, that is at most three
                // members.
                Node members = CityRules.applyFilter((byte) 2, (byte) 6, this);
                while (CityRules.hasMore(members) && counters[1] < 4) {
                    CityRules.nextItem(members);
                    counters[1] = counters[1] + 1;
                }
                counters[0] = 0;
                return;
            }
            // Order matters: slots[5] runs before slots[8] is bound to the map, and slots[6] runs
            // before it is attached, so each child is complete when slots[13] collects it.
            case 49: {
                ((Node) slots[5]).execute();
                Node mapView = (Node) slots[8];
                // The map is the city's (slots[4]); the root's slots[4] is the focus.
                CityRules.attachMap((Node) CityRules.getCity().slots[4], mapView);
                ((Node) slots[6]).execute();
                CityRules.attachChild((Node) slots[13], (Node) slots[8]);
                CityRules.attachChild((Node) slots[13], (Node) slots[6]);
                ((Viewport) slots[9]).target = (Node) slots[13];
                CityRules.attachChild((Node) slots[13], (Node) slots[12]);
                // When the session needs a refresh, the root's session state is reset before this
                // panel is pushed to the front.
                if (CityRules.needsRefresh(CityRules.getSession())) {
                    CityRules.resetSession(CityRules.getRoot());
                }
                CityRules.pushFront(this);
                return;
            }
            case 51:
            case 96:
                CityRules.refreshLinks(this);
                return;
            case 59: {
                CityRules.refreshLinks(this);

                Node activeItem = (Node) slots[0];
                // In mode 13 the entry keyed -30 is removed from the list; findIndexOf gives a
                // negative result when there is none, and nothing is removed.
                if (activeItem != null && CityRules.getMode(activeItem) == 13) {
                    int i = CityRules.findIndexOf((Node) slots[8], -30);
                    if (i >= 0) {
                        CityRules.removeChildAt((Node) slots[8], i);
                    }
                }
                Node tool = (Node) ((Node) CityRules.getRoot().slots[10]).slots[2];
                Node extendedList = (Node) CityRules.getEntry(5, (Node) slots[4]);
                int multi;
                // multi mirrors isSoundOn as 1 or 0 and becomes property entry 5's value; entry 6
                // gets the tool's active cast to a byte.
                if (CityRules.isSoundOn()) {
                    multi = 1;
                } else {
                    multi = 0;
                }
                CityRules.setValue(extendedList, 0, multi);
                CityRules.setValue((Node) CityRules.getEntry(6, (Node) slots[4]), 0, (byte) tool.active);
                // The list in slot 8 is set to counters[6], as kinds 172 and 178 also do.
                CityRules.setValue((Node) slots[8], 0, counters[6]);
                Node textPanel = (Node) slots[11];
                CityRules.setFlagRecursive(CityRules.rowsOverflow((Node) slots[8], 0), textPanel);
                // The row at the list's counters[2] is the selected one, and the primary soft
                // key's state follows that row.
                Node selected = CityRules.getItemAt(((Node) slots[8]).counters[2], (Node) slots[8]);
                Node primarySoftKey = (Node) slots[6];
                boolean enabled;
                // Only the low byte of states[4] is tested; it must read as -1 for the soft key to
                // be enabled.
                if ((byte) selected.states[4] == -1) {
                    enabled = true;
                } else {
                    enabled = false;
                }
                primarySoftKey.setEnabled(enabled);
                return;
            }
            case 69:
                CityRules.refreshLinks(this);
                CityRules.refreshLayout((Node) slots[8]);
                CityRules.setContainer((Node) slots[14], (Node) slots[13]);
                // getChildAt is given the progress node's counters[0] and this node; its result is
                // not used.
                CityRules.getChildAt(CityRules.getProgress(CityRules.getRoot()).counters[0], this);
                return;
            case 75:
                CityRules.refreshLinks(this);
                CityRules.refreshLayout((Node) slots[8]);
                return;
            case 79: {
                CityRules.initLinks(this);
                // Its view (kind 30) runs on the main clock, as refreshList puts a timed screen's.
                CityRules.pushFront((Node) slots[1]);
                ((Node) slots[13]).execute();
                CityRules.setContainer((Node) slots[7], (Node) slots[13]);
                Node anchor = (Node) CityRules.getEntry(12, (Node) slots[4]);
                Node minimap = (Node) slots[13];
                Node parent = (Node) minimap.slots[1];
                // move the minimap so that it follows the brush node (anchor) in its list
                if (parent.slots[2] != parent.slots[3] && minimap != anchor) {
                    // The list is singly linked through each node's slots[0] with the parent's
                    // slots[2] as its tail: minimap is unlinked and reinserted after anchor, and
                    // becomes the tail when anchor had no successor.
                    CityRules.unlinkNode(minimap, parent);
                    Node next = (Node) anchor.slots[0];
                    if (next == null) {
                        parent.slots[2] = minimap;
                    }
                    minimap.slots[0] = next;
                    anchor.slots[0] = minimap;
                }

                // computeBounds runs after the move; active = 1 makes the next update(tick, dt)
                // rebuild the tile tip once.
                CityRules.computeBounds(minimap);
                active = 1;
                CityRules.setText((Resource) CityRules.getEntry(33, (Node) slots[4]), (Node) slots[6]);
                CityRules.setTextColor(-45, (Node) slots[6]);
                CityRules.setText((Resource) CityRules.getEntry(30, (Node) slots[4]), (Node) slots[5]);
                CityRules.setTextColor(-45, (Node) slots[5]);
                return;
            }
            case 91:
                CityRules.refreshList(this);
                return;
            case 92:
                CityRules.refreshTarget(this);
                return;
            case 94:
                CityRules.refreshList(this);
                CityRules.selectIcon(0, false, (Node) ((Node) CityRules.getRoot().slots[10]).slots[9]);
                return;
            case 95:
                // The group is built only once; while slot 1 is set, later calls do nothing.
                if (slots[1] == null) {
                    // The kind-23 group takes slot 8 as its parent and this node's active and flag
                    // as its switches, so the first two toggles start checked from them.
                    Node node = new Node((Node) slots[8], active != 0, flag != 0);
                    slots[1] = node;
                    Node group = (Node) slots[1];
                    Surface table = (Surface) slots[0];
                    Node[] toggles = (Node[]) group.slots[2];
                    Node[] commands = (Node[]) group.slots[0];
                    Node container = (Node) group.slots[1];
                    Node first = new Node(173);
                    CityRules.setChecked(group.active != 0, first);
                    toggles[0] = first;
                    Node second = new Node(173);
                    CityRules.setChecked(group.flag != 0, second);
                    toggles[1] = second;
                    Node third = new Node(173);
                    toggles[2] = third;
                    CityRules.initChildren(group);
                    // Commands of kinds 153, 85 and 58 are built on the three toggles with the
                    // surface in slot 0; each is run and its toggle placed into the group's
                    // container in that order.
                    commands[0] = new Node(first, table, 153);
                    commands[1] = new Node(second, table, 85);
                    commands[2] = new Node(third, table, 58);

                    for (int i = 0; i < 3; i++) {
                        commands[i].execute();
                        Node toggle = toggles[i];
                        CityRules.setContainer(container, toggle);
                        CityRules.prepareNode(toggle);
                    }
                    CityRules.activateGroupParts(this);
                }
                return;
            case 99:
                ((Node) slots[5]).execute();
                return;
            case 105:
                CityRules.refreshList(this);
                return;
            case 110:
                // Entities are placed only while the session's states[0] is 0.
                if (CityRules.getSession().states[0] == 0) {
                    CityRules.expandNode((Node) CityRules.getRoot().slots[1]);
                    // slot counts down from the starting counter while the loop tests counters[0]
                    // itself, so removeSlot must lower counters[0] each time or the loop never
                    // ends.
                    int slot = counters[0];
                    while (counters[0] > 0) {
                        // With counters[0] at 3, the loop calls removeSlot with 2, 1 and 0,
                        // provided each call lowers counters[0] by one.
                        slot--;
                        CityRules.removeSlot(slot, this);
                    }

                    // The world here is the entry's cell list (kind 42: filter conditions in
                    // slots[2..8], the iterator in slots[0]).
                    Node cells = CityRules.cellList();
                    // Filters the world for members using the same filter codes as case 42;
                    // memberCount is their count and bounds the search of slots[7], which must hold
                    // at least memberCount entries.
                    int memberCount = CityRules.getCount(CityRules.applyFilter((byte) 2, (byte) 6, cells), cells);
                    // A second applyFilter gives the iterator the loop walks; the first one went
                    // to getCount.
                    Node members = CityRules.applyFilter((byte) 2, (byte) 6, cells);
                    while (CityRules.hasMore(members)) {
                        Cell cell = CityRules.nextItem(members);
                        int found = 0;
                        // The first owner match is refreshed and run, and found stops the search; a
                        // member with no match is placed as a new entity instead.
                        for (int i = 0; i < memberCount && found == 0; i++) {
                            if (((Node[]) slots[7])[i] != null && CityRules.isOwner(cell, ((Node[]) slots[7])[i])) {
                                ((Node[]) slots[7])[i].update();
                                CityRules.costOf(((Node[]) slots[7])[i]);
                                ((Node[]) slots[7])[i].execute();
                                found = 1;
                            }
                        }
                        if (found == 0) {
                            short x = cell.x;
                            short y = cell.y;
                            // New entities go at x * 8 - y * 4 and x * 2 + y * 8, the same
                            // projection kind 49 uses for its marker; a cell at (10, 5) lands at
                            // (60, 60).
                            CityRules.placeEntity(x * 8 - y * 4, x * 2 + y * 8, cell, this);
                        }
                    }
                }
                return;
            case 111:
                // Each run builds a new kind-144 node from slot 3 and the surface in slot 0 and
                // runs it.
                slots[1] = new Node((Node) slots[3], (Surface) slots[0], 144);
                ((Node) slots[1]).execute();
                return;
            case 115:
                CityRules.refreshLinks(this);
                CityRules.selectIndex(0, false, (Node) slots[8]);
                ((Node) slots[15]).states[9] = 13;
                ((Node) slots[6]).setEnabled(false);
                CityRules.notifyChanged(this);
                return;
            case 116:
            case 124:
            case 174:
                CityRules.initLinks(this);
                return;
            case 117: {
                counters[0] = 0;
                counters[5] = 0;
                flag = 0;
                counters[1] = -1;
                counters[2] = -1;
                int side = CityRules.getSize((Cell) slots[1]);
                // The grid side from the category sets the cleared length at 2 * side * side; for
                // example, category 3 clears 18 entries, so slots[3] must be at least that long.
                int length = side * side * 2;
                for (int i = 0; i < length; i++) {
                    ((int[]) slots[3])[i] = 0;
                }
                return;
            }
            case 118:
                // For each of the two entries in slot 1, its list is reset from slot 6, the head's
                // parent gets states[3] 1, and a new kind-176 clock is made in slot 4 and added to
                // the entry; only the first clock is then stepped with update(0, 0).
                for (int i = 0; i < 2; i++) {
                    Node head = (Node) slots[6];
                    Node item = ((Node[]) slots[1])[i];
                    CityRules.resetList(head, item.counters[0], item);
                    ((Node) slots[6]).getParent().states[3] = 1;
                    ((Node[]) slots[4])[i] = new Node(176);
                    CityRules.addChild(((Node[]) slots[1])[i], ((Node[]) slots[4])[i]);
                }
                ((Node[]) slots[4])[0].update(0, 0);
                // The second set in slots 0, 3 and 5 is handled the same way, but only when slot 5
                // is set.
                if (slots[5] != null) {
                    for (int i = 0; i < 2; i++) {
                        Node head = (Node) slots[5];
                        Node item = ((Node[]) slots[0])[i];
                        CityRules.resetList(head, item.counters[0], item);
                        ((Node) slots[5]).getParent().states[3] = 1;
                        ((Node[]) slots[3])[i] = new Node(176);
                        CityRules.addChild(((Node[]) slots[0])[i], ((Node[]) slots[3])[i]);
                    }
                    ((Node[]) slots[3])[0].update(0, 0);
                }
                return;
            case 129: {
                CityRules.disposeBlock((Block) slots[1]);
                CityRules.disposeBlock((Block) slots[2]);
                ((Node) slots[5]).execute();
                // A save makes load true and forces states[1] to -1, so the queued branch is
                // skipped and setTask(0) runs; with no save, a queued byte goes to setTask and is
                // cleared, and without one setTask(22) runs.
                boolean load = CityRules.hasSave(CityRules.getSaveSlot());
                if (load) {
                    states[1] = -1;
                }
                if ((byte) states[1] != -1) {
                    CityRules.setTask((byte) states[1], this);
                    states[1] = -1;
                    return;
                }
                if (!load) {
                    CityRules.setTask((byte) 22, this);
                    return;
                }
                CityRules.setTask((byte) 0, this);
                return;
            }
            case 130: {
                CityRules.setRect((short) 0, (short) 0, CityRules.getRectWidth((Node) slots[13]), CityRules.getHeight((Node) slots[13]), this);
                Node task = CityRules.getTask(CityRules.getRoot());
                // The month is task.counters[2] modulo 12, so a count of 27 shows month 3; the
                // year comes from counters[1] unchanged.
                CityRules.setMonth(task.counters[2] % 12, this);
                CityRules.setYear(task.counters[1], this);
                int amount = CityRules.getAmount(task);
                Node label = (Node) slots[9];
                CityRules.setText(CityRules.formatNumber(amount), label);
                return;
            }
            case 131: {
                CityRules.refreshLinks(this);
                states[0] = 0;
                Node props = (Node) slots[4];
                // Entry 9 is cast to Integer and unboxed, so it must be a non-null Integer; it
                // sizes the product array and counters[7].
                int count = (Integer) CityRules.getEntry(9, props);
                slots[11] = new Node[count];
                counters[7] = count;
                Resource empty = new Resource(0);
                // Product i takes its name, detail, title and image from entries 12 + i, 16 + i,
                // 20 + i and 25 + i, so for three products the names are 12 to 14 and the details
                // 16 to 18.
                for (int i = 0; i < count; i++) {
                    Resource name = (Resource) CityRules.getEntry(12 + i, props);
                    Resource detail = (Resource) CityRules.getEntry(16 + i, props);
                    Resource title = (Resource) CityRules.getEntry(20 + i, props);
                    Surface image = (Surface) ((Node) CityRules.getEntry(25 + i, props)).slots[2];
                    ((Node[]) slots[11])[i] = new Node(name, empty, title, empty, detail, image, 77);
                }
                // reorder the entries by the stored list of names, dropping those not listed
                Node order = (Node) ((Node) CityRules.getRoot().slots[10]).slots[13];
                Resource[] names = (Resource[]) order.slots[1];
                int nameCount = order.counters[2];
                // sorted has room for every product but only sortedCount entries are filled, in
                // the order of the stored names; names with no match are skipped.
                Node[] sorted = new Node[counters[7]];
                int sortedCount = 0;
                for (int i = 0; i < nameCount; i++) {
                    Node found = CityRules.findMatching((Node[]) slots[11], counters[7], names[i], this);
                    if (found != null) {
                        sorted[sortedCount++] = found;
                    }
                }
                // A product left out of sorted has its slot-11 entry cleared before the whole
                // array is replaced.
                for (int i = 0; i < counters[7]; i++) {
                    if (CityRules.findMatching(sorted, counters[7], (Resource) ((Node[]) slots[11])[i].slots[1], this) == null) {
                        ((Node[]) slots[11])[i] = null;
                    }
                }
                slots[11] = null;
                slots[11] = sorted;
                counters[7] = sortedCount;
                Node list = (Node) slots[13];
                Node[] entries = (Node[]) slots[11];
                // limit is the larger of the product count and the list's row count: rows below
                // the product count get images, and surplus rows are removed from the end.
                int entryCount = counters[7];
                int rowCount = list.counters[1];
                int limit = rowCount;
                if (entryCount > rowCount) {
                    limit = entryCount;
                }
                int removed = 0;
                for (int i = 0; i < limit; i++) {
                    if (i < entryCount) {
                        Node row = CityRules.getChild(0, CityRules.getItemAt(i, list));
                        row.slots[2] = (Surface) entries[i].slots[0];
                        if (row.slots[2] != null && row.states[3] == 0 && row.states[4] == 0) {
                            CityRules.setImage(((Surface) row.slots[2]).data, ((Surface) row.slots[2]).size, row);
                        }
                    } else {
                        // For a list of 6 rows and 4 products, i = 4 removes row 5 and i = 5
                        // removes row 4, leaving rows 0 to 3.
                        CityRules.removeChildAt(list, rowCount - removed - 1);
                        removed++;
                    }
                }
                list.counters[1] = entryCount;
                CityRules.setValue((Node) slots[12], 0, 0);
                CityRules.setValue(list, 0, counters[6]);
                CityRules.scrollTo(counters[8], true, true, (Node) slots[13]);
                CityRules.setSelection(counters[8], states[0] != 0, this);
                CityRules.scrollTo(counters[8], true, true, (Node) slots[13]);
                return;
            }
            case 134: {
                CityRules.setCategory(CityRules.getSession().counters[0], this);
                CityRules.setEnabled(true, this);

                // setAt clears list entries 0 to 4 and then 5 to 7, as the second loop shifts i
                // down by one; entry 8 of slot 8 is not touched here.
                for (int i = 0; i < 5; i++) {
                    CityRules.setAt((Node[]) slots[8], i, 0);
                }
                for (int i = 6; i < 9; i++) {
                    CityRules.setAt((Node[]) slots[8], i - 1, 0);
                }
                CityRules.setScroll(0, this);
                CityRules.setCursor(0, this);
                CityRules.refreshView(this);

                // Each of the ten slot-7 nodes is built as kind 64 from the matching slot-15 entry
                // and the surface in slot 5, then run.
                for (int i = 0; i < 10; i++) {
                    ((Node[]) slots[7])[i] = new Node(((Node[]) slots[15])[i], (Surface) slots[5], 64);
                    ((Node[]) slots[7])[i].execute();
                }

                // Slot 13 keeps slot 11's parent, and the tab node in slot 6 is built from it as
                // kind 64 too.
                Node parent = ((Node) slots[11]).getParent();
                slots[13] = parent;
                Node nTabs = new Node((Node) slots[13], (Surface) slots[5], 64);
                slots[6] = nTabs;
                ((Node) slots[6]).execute();
                return;
            }
            case 143: {
                ((Node) slots[5]).execute();
                // counters[0] is the idle countdown (update counts it down to timeout); it starts
                // at 4500.
                counters[0] = 4500;
                // classify every tile of the 75 x 65 map area into a shape and a corner code
                for (int row = 0; row < 65; row++) {
                    for (int col = 0; col < 75; col++) {
                        // Map columns 33 to 107 and rows 19 to 83 are visited, the same window
                        // that kinds 159 and 164 scan.
                        int x = col + 33;
                        int y = row + 19;
                        int corner = 0;
                        Cell cell = CityRules.findItem(x, y, (Node) slots[15]);
                        int shape;
                        // An occupied cell found by findItem wins over the terrain; only positions
                        // without one fall through to the map's getCell.
                        if (cell != null && CityRules.isOccupied(cell)) {
                            int cellShape = 5;
                            if (CityRules.isOccupied(cell)) {
                                if (CityRules.isPending(cell)) {
                                    cellShape = 5;
                                } else if (CityRules.isCommercial(cell)) {
                                    cellShape = 3;
                                } else if (CityRules.isResidential(cell)) {
                                    cellShape = 1;
                                } else if (CityRules.isIndustrial(cell)) {
                                    cellShape = 2;
                                } else {
                                    cellShape = 0;
                                }
                            }
                            shape = cellShape;
                            int onOriginColumn;
                            // The corner code says whether this tile shares the cell's origin
                            // column or row: both give 2, column only 3, row only 1, neither 0; a
                            // cell with origin (40, 20) gives 2 at (40, 20), 3 at (40, 21) and 1
                            // at (41, 20).
                            if (x == cell.x) {
                                onOriginColumn = 1;
                            } else {
                                onOriginColumn = 0;
                            }
                            int onOriginRow;
                            if (y == cell.y) {
                                onOriginRow = 1;
                            } else {
                                onOriginRow = 0;
                            }
                            if (onOriginColumn != 0) {
                                if (onOriginRow != 0) {
                                    corner = 2;
                                } else {
                                    corner = 3;
                                }
                            } else if (onOriginRow != 0) {
                                corner = 1;
                            } else {
                                corner = 0;
                            }
                        } else {
                            short code = CityRules.getCell(x, y, (Node) slots[10]);
                            int terrainShape = 5;
                            // Only the high byte of the tile code picks the terrain shape; the low
                            // byte is ignored.
                            int terrainKind = code & 0xff00;
                            classify: {
                                // Two terrain values give shape 4, two give 8, five give 7, one
                                // gives 6, and any other keeps 5.
                                if (terrainKind != 34304 && terrainKind != 42496) {
                                    if (terrainKind != 8960) {
                                        if (terrainKind == 10240) {
                                            int isWater;
                                            // Here terrainKind is already known to be 10240, so
                                            // this test always gives isWater 0 and the tile gets
                                            // shape 8.
                                            if (terrainKind != 9984 && terrainKind != 26368) {
                                                isWater = 0;
                                            } else {
                                                isWater = 1;
                                            }
                                            if (isWater == 0) {
                                                terrainShape = 8;
                                                break classify;
                                            }
                                        }
                                        int isWater;
                                        if (terrainKind != 9984 && terrainKind != 26368) {
                                            isWater = 0;
                                        } else {
                                            isWater = 1;
                                        }
                                        if (isWater == 0) {
                                            int isShore;
                                            if (terrainKind == 8704) {
                                                isShore = 1;
                                            } else {
                                                isShore = 0;
                                            }
                                            if (isShore == 0 && terrainKind != 10240) {
                                                if (terrainKind != 1792 && terrainKind != 18176) {
                                                    if (terrainKind == 17408) {
                                                        terrainShape = 6;
                                                    }
                                                } else {
                                                    terrainShape = 7;
                                                }
                                            } else {
                                                terrainShape = 7;
                                            }
                                        } else {
                                            terrainShape = 7;
                                        }
                                    } else {
                                        terrainShape = 8;
                                    }
                                } else {
                                    terrainShape = 4;
                                }
                            }
                            shape = terrainShape;
                        }
                        byte[] shapes = (byte[]) slots[6];
                        // Tiles are stored row by row, so column 2 of row 1 goes to index 77.
                        int index = col + row * 75;
                        shapes[index] = (byte) shape;
                        ((byte[]) slots[7])[index] = (byte) corner;
                    }
                }
                // After both tables are filled, slot 9 is pushed to the front, the root's table
                // reset and the minimap cursor synced, and this node goes to the front last.
                CityRules.pushFront((Node) slots[9]);
                CityRules.resetTable(CityRules.getRoot());
                CityRules.syncMinimapCursor(true, this);
                CityRules.pushFront(this);
                return;
            }
            case 146: {
                CityRules.refreshTarget(this);
                Node textPanel = (Node) slots[12];
                CityRules.setFlagRecursive(CityRules.rowsOverflow((Node) slots[8], 0), textPanel);
                // With the session's flag at 0, the owner's clock in its slot 6 is added as a
                // child and pushed to the front; otherwise showDetails runs.
                if (CityRules.getSession().flag == 0) {
                    Node panel = (Node) slots[1];
                    CityRules.addChild(panel, (Node) panel.slots[6]);
                    CityRules.pushFront((Node) panel.slots[6]);
                    return;
                }
                CityRules.showDetails(this);
                return;
            }
            case 154:
                CityRules.layoutWindow(this);
                CityRules.setText((Resource) CityRules.getEntry(15, (Node) slots[4]), (Node) slots[5]);
                CityRules.setTextColor(-44, (Node) slots[5]);
                return;
            case 155:
                if (slots[2] != null) {
                    ((Node) slots[2]).execute();
                }
                return;
            case 158: {
                Node task = CityRules.getTask(CityRules.getRoot());
                // The list loses its selection and states[0] is cleared before the links and the
                // kind-49 panel are set up; update(tick, dt) does nothing while states[0] is 0,
                // and kind 87 sets it to 1 once the screen is open.
                CityRules.clearSelection((Node) slots[8]);
                states[0] = 0;
                CityRules.initLinks(this);
                Node panel = (Node) slots[10];
                panel.execute();
                CityRules.setContainer((Node) slots[1], panel);
                CityRules.prepareNode(panel);
                CityRules.updateStatus(true, true, CityRules.getEventLog(task), this);
                CityRules.setIndicator((byte) 5, CityRules.getIndicatorValue((Node) ((Node) slots[9]).slots[4]));
                ((Node) slots[8]).prepareAndRate();
                // A saved selection in the progress node's slot 2 is restored; otherwise the
                // toolbar is shown, through showSpecialPanel when it is kind 171.
                if (CityRules.getProgress(CityRules.getRoot()).slots[2] != null) {
                    CityRules.restoreSelection(true, this);
                } else {
                    Node list = (Node) slots[8];
                    if (list.kind != 171) {
                        CityRules.show(list);
                    } else {
                        CityRules.showSpecialPanel(list);
                    }
                }
                // toolId 10 means no tool is active; any other tool flag is kept in states[1],
                // which update(tick, dt) passes to checkStage.
                Node tool = CityRules.getCurrentTool();
                byte toolId;
                if (CityRules.isToolActive(tool)) {
                    toolId = (byte) tool.flag;
                } else {
                    toolId = 10;
                }
                if (toolId != 10) {
                    states[1] = toolId;
                }
                CityRules.pushFront(panel);
                if (!CityRules.isPaused(task)) {
                    CityRules.hideOverlay(this);
                }
                if (CityRules.isInDebt(task)) {
                    CityRules.setEnabled(true, (Node) slots[8]);
                }
                counters[8] = -1;
                counters[7] = -1;
                CityRules.finishSetup(this);
                return;
            }
            case 159: {
                // The map is the city's (slots[4]); the root's slots[4] is the focus.
                Node map = (Node) CityRules.getCity().slots[4];
                // The first pass scans rows on columns 0 and 140: counters[8] becomes one past the
                // first row marked at column 0, counters[1] the first row marked at column 140,
                // and the loop stops once both are found.
                int doneY = 0;
                for (int y = 19; y < 84 && doneY == 0; y++) {
                    if (counters[8] == -1 && CityRules.hasAttr(0, y, map)) {
                        if (counters[1] != -1) {
                            doneY = 1;
                        } else {
                            doneY = 0;
                        }
                        counters[8] = y + 1;
                    }
                    if (counters[1] == -1 && CityRules.hasAttr(140, y, map)) {
                        if (counters[8] != -1) {
                            doneY = 1;
                        } else {
                            doneY = 0;
                        }
                        counters[1] = y;
                    }
                }
                // The second pass does the same for columns on rows 0 and 102: counters[4] is the
                // first marked column on row 0 and counters[6] one past the first on row 102.
                int doneX = 0;
                for (int x = 33; x < 108 && doneX == 0; x++) {
                    if (counters[4] == -1 && CityRules.hasAttr(x, 0, map)) {
                        if (counters[6] != -1) {
                            doneX = 1;
                        } else {
                            doneX = 0;
                        }
                        counters[4] = x;
                    }
                    if (counters[6] == -1 && CityRules.hasAttr(x, 102, map)) {
                        if (counters[4] != -1) {
                            doneX = 1;
                        } else {
                            doneX = 0;
                        }
                        counters[6] = x + 1;
                    }
                }
                // The last four scans find the outermost set tiles and widen them by 21, so a
                // topmost set tile on row 30 gives counters[5] = 9; if no tile is set, counters 5,
                // 7, 9 and 2 keep their earlier values, -1 from the constructor.
                int foundTop = 0;
                for (int y = 19; y < 84 && foundTop == 0; y++) {
                    for (int x = 33; x < 108 && foundTop == 0; x++) {
                        if (CityRules.isSet(x, y, map)) {
                            foundTop = 1;
                            counters[5] = y - 21;
                        }
                    }
                }
                int foundBottom = 0;
                for (int y = 83; y >= 19 && foundBottom == 0; y--) {
                    for (int x = 33; x < 108 && foundBottom == 0; x++) {
                        if (CityRules.isSet(x, y, map)) {
                            foundBottom = 1;
                            counters[7] = y + 21;
                        }
                    }
                }
                int foundLeft = 0;
                for (int x = 33; x < 108 && foundLeft == 0; x++) {
                    for (int y = 19; y < 84 && foundLeft == 0; y++) {
                        if (CityRules.isSet(x, y, map)) {
                            foundLeft = 1;
                            counters[9] = x - 21;
                        }
                    }
                }
                int foundRight = 0;
                for (int x = 107; x >= 33 && foundRight == 0; x--) {
                    for (int y = 19; y < 84 && foundRight == 0; y++) {
                        if (CityRules.isSet(x, y, map)) {
                            foundRight = 1;
                            counters[2] = x + 21;
                        }
                    }
                }
                return;
            }
            case 161:
                CityRules.refreshLinks(this);
                CityRules.refreshLayout((Node) slots[8]);
                // Inside case 161 kind is always 161, so the first branch is always the one taken.
                if (kind != 165) {
                    CityRules.refreshView(this);
                    return;
                }
                CityRules.refreshView(this);
                return;
            case 165:
                CityRules.refreshLinks(this);
                CityRules.refreshLayout((Node) slots[8]);
                // Inside case 165 kind is always 165, so the first branch is always the one taken.
                if (kind != 165) {
                    CityRules.refreshView(this);
                    return;
                }
                CityRules.refreshView(this);
                return;
            case 172: {
                CityRules.refreshLinks(this);
                int slot = CityRules.clampIndex(CityRules.getCurrentSlot(), this);
                counters[6] = slot;
                CityRules.setValue((Node) slots[8], 0, counters[6]);
                Node textPanel = (Node) slots[11];
                CityRules.setFlagRecursive(CityRules.rowsOverflow((Node) slots[8], 0), textPanel);
                // Screen style 12 gets text color -45 and any other style -44, the same style test
                // the constructor uses for slot 10.
                if (CityRules.getScreenStyle(this) == 12) {
                    CityRules.setTextColor(-45, (Node) slots[5]);
                } else {
                    CityRules.setTextColor(-44, (Node) slots[5]);
                }
                // The message assigned comes from the selected row's states[10] read as a byte.
                CityRules.assign(CityRules.getMessage((byte) CityRules.getItemAt(((Node) slots[8]).counters[2], (Node) slots[8]).states[10]), this);
                return;
            }
            case 178: {
                CityRules.refreshLinks(this);
                CityRules.setValue((Node) slots[8], 0, counters[6]);
                Node textPanel = (Node) slots[10];
                CityRules.setFlagRecursive(CityRules.rowsOverflow((Node) slots[8], 0), textPanel);
                return;
            }
            case 183: {
                CityRules.refreshLinks(this);
                CityRules.refreshLayout((Node) slots[8]);
                Node prop = (Node) slots[4];
                // The counters set from the eight-argument constructor's limit, minimum, current,
                // maximum, step and offset arguments are used here as entry numbers and colors:
                // counters[11] the label, counters[8] the value text, counters[10] and counters[9]
                // slot 6's text and color, counters[7] and counters[6] slot 5's.
                CityRules.setLabel((Resource) CityRules.getEntry(counters[11], prop), (Node) slots[10]);
                Resource valueRes = (Resource) CityRules.getEntry(counters[8], prop);
                CityRules.setText((Node) slots[8], valueRes, true);
                Node textPanel = (Node) slots[10];
                CityRules.setFlagRecursive(CityRules.isOverCapacity((Node) slots[8]), textPanel);
                CityRules.setText((Resource) CityRules.getEntry(counters[10], prop), (Node) slots[6]);
                CityRules.setTextColor(counters[9], (Node) slots[6]);
                CityRules.setText((Resource) CityRules.getEntry(counters[7], prop), (Node) slots[5]);
                CityRules.setTextColor(counters[6], (Node) slots[5]);
                return;
            }
            case 188: {
                // The first three entries of slots 27 and 28 are the x and y positions of the
                // three modes, (-41, -31), (0, -38) and (-17, 0); setPosition and the move in
                // handleMessage read them by mode index.
                CityRules.refreshLinks(this);
                ((int[]) slots[27])[0] = -41;
                ((int[]) slots[28])[0] = -31;
                ((int[]) slots[27])[1] = 0;
                ((int[]) slots[28])[1] = -38;
                ((int[]) slots[27])[2] = -17;
                ((int[]) slots[28])[2] = 0;
                // Each run makes a new kind-162 timer around a new kind-176 clock, and the
                // checkbox in slot 13 is unchecked.
                slots[23] = new Node(new Node(176), 162);
                CityRules.setChecked(false, (Node) slots[13]);
                Node root = CityRules.getRoot();
                int marked = 0;
                // Only while states[2] is set (1 from the constructor) and the root has a
                // selection is the mode recomputed: offset is the selection minus three times the
                // progress level, and anything outside 0 to 2 gives mode 0; selection 7 at level 2
                // gives mode 1.
                if (states[2] != 0 && CityRules.hasSelection(root)) {
                    int offset = CityRules.getSelection(root) - CityRules.getProgress(CityRules.getRoot()).counters[0] * 3;
                    int mode;
                    if (offset >= 0 && offset < 3) {
                        mode = offset;
                    } else {
                        mode = 0;
                    }
                    int chosen = mode;
                    Node gameState = CityRules.getProgress(CityRules.getRoot());
                    int isMarked;
                    if (states[1] != 0) {
                        int slot = CityRules.getIndexOffset(mode, gameState);
                        if (((boolean[]) gameState.slots[1])[slot]) {
                            isMarked = 1;
                        } else {
                            isMarked = 0;
                        }
                    } else {
                        isMarked = 0;
                    }
                    marked = isMarked;
                    // a locked mode falls back to the first one that is not locked
                    if (isMarked == 0 && CityRules.isLocked(chosen, this)) {
                        // If every mode is locked, the scan ends with chosen 0.
                        chosen = 0;
                        while (true) {
                            if (chosen >= 3) {
                                chosen = 0;
                                break;
                            }
                            if (!CityRules.isLocked(chosen, this)) {
                                break;
                            }
                            chosen++;
                        }
                    }
                    counters[7] = chosen;
                    counters[6] = counters[7];
                }
                ((Node) slots[19]).execute();
                CityRules.selectIndex(counters[6], false, (Node) slots[8]);
                CityRules.refreshView((Node) slots[19]);
                states[2] = 0;
                int[] offsetsX = (int[]) slots[27];
                int current = counters[7];
                CityRules.setPosition((short) offsetsX[current], (short) ((int[]) slots[28])[current], (Node) slots[25]);
                int wasMarked = marked;
                Node gameState = CityRules.getProgress(CityRules.getRoot());
                int level = gameState.counters[0];
                int icon = 0;
                // Each mode's icon is mode * 4 plus a step: 3 when locked, unless it is the
                // current marked mode; otherwise 0 or 1 at level 0 and 1 or 2 at level 1 by
                // whether its slot is set, and 2 at levels 2 and 3; mode 2 locked uses icon 11.
                for (int i = 0; i < 3; i++) {
                    if (CityRules.isLocked(i, this) && (i != counters[7] || wasMarked == 0)) {
                        icon = i * 4 + 3;
                    } else {
                        int slot = CityRules.getIndexOffset(i, gameState);
                        boolean set = ((boolean[]) gameState.slots[1])[slot];
                        switch (level) {
                            case 0: {
                                int base = i * 4;
                                int step;
                                if (set) {
                                    step = 1;
                                } else {
                                    step = 0;
                                }
                                icon = base + step;
                                break;
                            }
                            case 1: {
                                int base = i * 4;
                                int step;
                                if (set) {
                                    step = 2;
                                } else {
                                    step = 1;
                                }
                                icon = base + step;
                                break;
                            }
                            case 2:
                            case 3:
                                icon = i * 4 + 2;
                                break;
                            default:
                                break;
                        }
                    }
                    CityRules.setPixels(((byte[][]) slots[10])[icon], ((Picture[]) slots[15])[i]);
                }
                // A marked mode starts the slot-23 timer for 3000 with slot 1 as its target and
                // counters[0] 0; kind 162's update sends message 1 with that counters[0] to the
                // target when it completes.
                if (wasMarked != 0) {
                    CityRules.refreshApp(CityRules.getRoot());
                    states[3] = 1;
                    ((Node) slots[23]).counters[1] = 3000;
                    Node timer = (Node) slots[23];
                    timer.slots[0] = (Node) slots[1];
                    timer.counters[0] = 0;
                    CityRules.startTimer((Node) slots[23]);
                }
                // The hint mapping swaps the first two modes: mode 0 shows hint 1, mode 1 hint 0
                // and mode 2 hint 2.
                if (CityRules.hasHints()) {
                    Node state = CityRules.getProgress(CityRules.getRoot());
                    int selection = CityRules.getSelection(CityRules.getRoot());
                    for (int i = 0; i < 3; i++) {
                        int slot = CityRules.getIndexOffset(i, state);
                        if (selection == slot && !CityRules.isLocked(i, this) && !((boolean[]) state.slots[0])[slot]) {
                            Node hint = (Node) slots[14];
                            int hintIndex;
                            if (i == 0) {
                                hintIndex = 1;
                            } else if (i == 1) {
                                hintIndex = 0;
                            } else {
                                hintIndex = 2;
                            }
                            CityRules.showHint(hintIndex, hint);
                            CityRules.setChecked(true, (Node) slots[14]);
                        }
                    }
                }
                CityRules.layoutScreen(this);
                return;
            }
            case 193:
                CityRules.getCurrentEntry(this).execute();
                return;
        }
    }

    /**
     * Brings this node up to date according to kind. Many kinds only refill one slot from
     * CityRules.lookupSlot. Others first update the child nodes they depend on, then rebuild
     * their own slots from them.
     */
    public void update() {
        switch (kind) {
            case 1:
                // Each lookupSlot result replaces the slot's earlier reference; dispose gives
                // these entries back with releaseEntry.
                slots[0] = CityRules.lookupSlot(4784274);
                return;

            case 4:
                slots[0] = CityRules.lookupSlot(4882581);
                return;

            case 7:
            case 41:
            case 100:
            case 103:
            case 119:
            case 128:
            case 132:
            case 149:
            case 157:
            case 181:
                // These kinds refresh their members through updateMembers and store nothing in a
                // slot here.
                CityRules.updateMembers(this);
                return;

            case 32:
            case 136:
            case 190:
                return;

            case 35:
                if ((Node) slots[2] != null) {
                    ((Node) slots[2]).update();
                }
                return;

            case 36:
                slots[3] = CityRules.lookupSlot(32769);
                return;

            case 40:
                slots[2] = CityRules.lookupSlot(393228);
                return;

            // Kind 49 updates slot 5 first, gives slot 8 the era class of the city's parent node
            // as its mode, links slot 6 to that node, updates slot 12 and takes its own entry into
            // slot 10.
            case 49: {
                ((Node) slots[5]).update();
                Node modeNode = (Node) slots[8];
                CityRules.setMode(CityRules.getEraClass(CityRules.getParentNode(CityRules.getCity())), modeNode);
                Node focusNode = (Node) slots[6];
                CityRules.linkNodes(CityRules.getParentNode(CityRules.getCity()), focusNode);
                ((Node) slots[12]).update();
                slots[10] = CityRules.lookupSlot(4718736);
                return;
            }

            case 56: {
                CityRules.updateMembers(this);
                int id;
                // The era class picks one of three fixed ids: classes 0 and 2 have their own, and
                // any other class takes the third; kinds 56, 79 and 126 share these three ids.
                switch (CityRules.getEraClass(CityRules.getParentNode(CityRules.getCity()))) {
                    case 0:
                        id = -2140078060;
                        break;
                    case 2:
                        id = -2139750378;
                        break;
                    default:
                        id = -2139914219;
                        break;
                }
                slots[25] = CityRules.lookupSlot(id);
                return;
            }

            case 57:
                // The key mixes a base with counters[1], the value given to Node(int, byte); slot
                // 1 then takes the entry's own slot 0.
                slots[0] = CityRules.lookupSlot(CityRules.mapKey(4063356, counters[1]));
                slots[1] = (Node) ((Node) slots[0]).slots[0];
                return;

            case 61:
                slots[0] = CityRules.lookupSlot(0);
                return;

            case 69:
                CityRules.refreshState(this);
                slots[11] = CityRules.lookupSlot(CityRules.mapKey(1343529, 1));
                return;

            case 71:
                // Kind 71 looks up its map by the resource id the constructor computed into
                // counters[5].
                slots[1] = CityRules.lookupSlot(counters[5]);
                return;

            case 79: {
                // Kind 79 opens its window before updating its map view, then makes itself the
                // view's owner and takes the era entry into slot 12.
                CityRules.openWindow(this);
                ((Node) slots[13]).update();
                CityRules.setOwner(this, (Node) slots[13]);
                int id;
                switch (CityRules.getEraClass(CityRules.getParentNode(CityRules.getCity()))) {
                    case 0:
                        id = -2140078060;
                        break;
                    case 2:
                        id = -2139750378;
                        break;
                    default:
                        id = -2139914219;
                        break;
                }
                slots[12] = CityRules.lookupSlot(id);
                return;
            }

            case 90:
                CityRules.updateMembers(this);
                slots[18] = CityRules.lookupSlot(CityRules.getBaseValue(CityRules.getActiveSession()));
                return;

            case 91:
            case 94:
            case 105:
            case 116:
            case 174:
                CityRules.bindChild(this);
                return;

            case 95:
                // Kind 95 takes two entries, which its dispose gives back when set.
                slots[6] = CityRules.lookupSlot(7307487);
                slots[5] = CityRules.lookupSlot(1802295);
                return;

            case 99:
                ((Node) slots[5]).update();
                return;

            case 108:
                // refresh every present child that is not already up to date
                if ((Node) slots[0] != null && !CityRules.isLoaded((Node) slots[0])) {
                    ((Node) slots[0]).update();
                }
                if ((Node) slots[4] != null && !CityRules.isLoaded((Node) slots[4])) {
                    ((Node) slots[4]).update();
                }
                // Slot 5 is updated without a null test because the kind-108 constructor sets it
                // to a kind-35 node.
                if (!CityRules.isLoaded((Node) slots[5])) {
                    ((Node) slots[5]).update();
                }
                if ((Node) slots[1] != null && !CityRules.isLoaded((Node) slots[1])) {
                    ((Node) slots[1]).update();
                }
                if ((Node) slots[3] != null && !CityRules.isLoaded((Node) slots[3])) {
                    ((Node) slots[3]).update();
                }
                // Runs after all children are refreshed: the loading dialog (app state slots[6])
                // shows while the city loads; stage 2 hides it again.
                CityRules.setVisible(true, (Node) ((Node) CityRules.getRoot().slots[10]).slots[6]);
                // The city's own layer (kind 30, no members to release) leaves the screen.
                CityRules.remove((Node) slots[2]);
                return;

            case 111:
                slots[2] = CityRules.lookupSlot(5111964);
                return;

            case 117:
                slots[2] = CityRules.lookupSlot(393228);
                return;

            case 118:
                slots[2] = CityRules.lookupSlot(4915350);
                return;

            case 124:
                CityRules.openWindow(this);
                return;

            case 126: {
                CityRules.updateMembers(this);
                // targetClass picks both the era id for slot 23 and one of three header ids for
                // slot 22.
                int targetClass = CityRules.getEraClass(CityRules.getParentNode(CityRules.getCity()));
                int id;
                switch (targetClass) {
                    case 0:
                        id = -2140078060;
                        break;
                    case 2:
                        id = -2139750378;
                        break;
                    default:
                        id = -2139914219;
                        break;
                }
                slots[23] = CityRules.lookupSlot(id);
                Node header;
                switch (targetClass) {
                    case 0:
                        header = CityRules.lookupSlot(557073);
                        break;
                    case 2:
                        header = CityRules.lookupSlot(622611);
                        break;
                    default:
                        header = CityRules.lookupSlot(589842);
                        break;
                }
                slots[22] = header;
                return;
            }

            case 129:
                // Each Block is reset only when isValid reports it invalid.
                if (!CityRules.isValid((Block) slots[1])) {
                    CityRules.resetBlock((Block) slots[1]);
                }
                if (!CityRules.isValid((Block) slots[2])) {
                    CityRules.resetBlock((Block) slots[2]);
                }
                return;

            case 130:
                slots[8] = CityRules.lookupSlot(4751505);
                return;

            case 134:
                slots[10] = CityRules.lookupSlot(4718736);
                return;

            case 143:
                ((Node) slots[5]).update();
                slots[14] = CityRules.lookupSlot(5144733);
                return;

            case 155:
                slots[5] = CityRules.lookupSlot(1769526);
                return;

            case 158: {
                Node root = CityRules.getRoot();
                // The city's slot-6 panel loses its earlier screen parts first: slots 4 and 2 are
                // disposed whenever slot 5 is set, and slots 1, 7 and 5 too while the panel is
                // active.
                Node panel = (Node) CityRules.getCity().slots[6];
                if ((Node) panel.slots[5] != null) {
                    ((Node) panel.slots[4]).dispose();
                    ((Node) panel.slots[2]).dispose();
                    if (panel.active != 0) {
                        ((Node) panel.slots[1]).dispose();
                        panel.slots[1] = null;
                        ((Node) panel.slots[7]).dispose();
                        panel.slots[7] = null;
                        ((Node) panel.slots[5]).dispose();
                        panel.slots[5] = null;
                    }
                }
                // Slots 1, 7 and 5 are cleared again outside the branch, so they end null
                // whichever path ran.
                CityRules.pullFront((Node) panel.slots[3]);
                panel.slots[1] = null;
                panel.slots[7] = null;
                panel.slots[5] = null;
                panel.states[1] = 0;
                Node control;
                // The era control goes into slot 16 and is set through setOwner as owner of the
                // node at the root's slots[10].slots[9]; dispose sets that owner back to null.
                switch (CityRules.getEraClass(CityRules.getParentNode(CityRules.getCity()))) {
                    case 0:
                        control = CityRules.lookupSlot(262152);
                        break;
                    case 2:
                        control = CityRules.lookupSlot(327690);
                        break;
                    default:
                        control = CityRules.lookupSlot(294921);
                        break;
                }
                slots[16] = control;
                CityRules.setOwner((Node) slots[16], (Node) ((Node) root.slots[10]).slots[9]);
                ((Node) slots[10]).update();
                // The panel in slot 10 is updated, fitted to the root's bounds and owned by this
                // node before the toolbar in slot 8 updates its catalogue and the window opens.
                Node view = (Node) slots[10];
                CityRules.applyBounds(CityRules.getBounds(root), view);
                CityRules.setOwner(this, (Node) slots[10]);
                ((Node) slots[8]).updateChild();
                CityRules.openWindow(this);
                return;
            }

            case 185:
                slots[0] = CityRules.lookupSlot(4358277);
                return;

            case 187:
                // created lazily, only once
                if ((Node) slots[2] == null) {
                    Node submit;
                    // This node's variant picks one of three ids, with 0 and 2 having their own
                    // and any other taking the third.
                    switch (CityRules.getVariant(this)) {
                        case 0:
                            submit = CityRules.lookupSlot(458766);
                            break;
                        case 2:
                            submit = CityRules.lookupSlot(524304);
                            break;
                        default:
                            submit = CityRules.lookupSlot(491535);
                            break;
                    }
                    slots[2] = submit;
                }
                return;

            case 193:
                // Kind 193 forwards to its parent node from getParentNode.
                CityRules.getParentNode(this).update();
                return;

            default:
                // Kinds without a case refresh their state through refreshState.
                CityRules.refreshState(this);
                return;
        }
    }

    /**
     * Key releases go to command parts first: kind 39 asks its commands, while kinds 158 and 79
     * offer the key to their own command parts around a cursor refresh; other kinds answer false.
     */
    public boolean handleKeyRelease(int key) {
        short currentKind = kind;
        if (currentKind == 39) {
            // the first child handler that accepts the key wins
            for (int index = 0; index < counters[0]; index++) {
                if (((Command[]) slots[0])[index].handleKeyRelease(key)) {
                    return true;
                }
            }
            return false;
        }
        if (currentKind == 158) {
            // The cursor is refreshed before the key is offered, and hover is updated afterwards
            // whether or not the key was taken.
            CityRules.refreshCursor(CityRules.boardOf((Node) ((Node) slots[9]).slots[4]));
            // The command in slot 12 gets the key first, and the list in slot 17 only when that
            // command is absent or declines.
            boolean handled = ((Command) slots[12] != null && ((Command) slots[12]).handleKeyRelease(key))
                    || ((Node) slots[17]).handleKeyRelease(key);
            CityRules.updateHover(this);
            return handled;
        }
        if (currentKind == 79) {
            if (((Node) slots[14]).handleKeyRelease(key)) {
                return true;
            }
            // The cursor is refreshed only when the command list did not take the key.
            CityRules.refreshCursor(CityRules.boardOf((Node) slots[13]));
            return false;
        }
        if (currentKind == 69) {
            // Kind 69 reacts only while flag 18 of the app's Flag table is active, and it answers
            // false even after a soft-key call.
            if (((Flag[]) ((Node) CityRules.getRoot().slots[10]).slots[10])[18].active) {
                switch (key) {
                    case 11:
                        // This branch only runs for kind 69, so the kind != 69 test is always
                        // false here. Only the onPrimarySoftKey and onSecondarySoftKey calls below
                        // are reached.
                        if (kind != 69) {
                            CityRules.handlePrimarySoftKey(this);
                            break;
                        }
                        CityRules.onPrimarySoftKey(this);
                        break;
                    case 13:
                        if (kind != 69) {
                            CityRules.handleSecondarySoftKey(this);
                            break;
                        }
                        CityRules.onSecondarySoftKey(this);
                        break;
                    default:
                        break;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Presses route like releases, and kind 158 adds its menu and board keys: 1 to 4 move the
     * cursor, 5 places an item or shows a message, 6 cancels and 17 rotates.
     */
    public boolean handleKeyPress(int key) {
        short currentKind = kind;
        if (currentKind == 39) {
            // the first child handler that accepts the key wins
            for (int index = 0; index < counters[0]; index++) {
                if (((Command[]) slots[0])[index].handleKeyPress(key)) {
                    return true;
                }
            }
            return false;
        }
        if (currentKind == 158) {
            Node task = CityRules.getTask(CityRules.getCity());
            // While the task's state byte is anything other than -1, every key is reported as
            // consumed and nothing else runs.
            if ((byte) task.states[0] != -1) {
                return true;
            }
            boolean handled = ((Command) slots[12] != null && ((Command) slots[12]).handleKeyPress(key))
                    || ((Node) slots[17]).handleKeyPress(key);
            if (!handled) {
                Node menu = (Node) slots[8];
                boolean menuHandled;
                // The menu takes keys only while its slot-0 list is open, and then keys 8, 9 and
                // 10 pick entries 0, 1 and 2.
                if (!CityRules.isOpen((Node) menu.slots[0])) {
                    menuHandled = false;
                } else {
                    menuHandled = true;
                    if (!CityRules.isFlagFive(CityRules.getTask(CityRules.getCity()))) {
                        switch (key) {
                            case 8:
                            case 9:
                            case 10: {
                                int index = key - 8;
                                // A key for a different entry collapses the menu, selects the
                                // entry and stores it on the city; the key of the entry already
                                // chosen toggles expansion, so key 9 with entry 1 chosen only
                                // toggles.
                                if (index != ((Node) menu.slots[0]).counters[0]) {
                                    CityRules.setExpanded(false, menu);
                                    CityRules.setSelectedIndex(index, (Node) menu.slots[0]);
                                    CityRules.storeSelectedIndex(index, CityRules.getCity());
                                } else {
                                    CityRules.setExpanded(!CityRules.isExpanded(menu), menu);
                                }
                                // A collapsed menu puts its slot-1 node into state 8.
                                if (!CityRules.isExpanded(menu)) {
                                    CityRules.setState((byte) 8, (Node) menu.slots[1]);
                                }
                                break;
                            }
                            default:
                                menuHandled = false;
                                break;
                        }
                    }
                }
                handled = menuHandled;
            }
            // A locked task swallows every key that the handlers and menu did not take, so it
            // never reaches movement or placement.
            if (handled || CityRules.isLocked(task)) {
                return true;
            }
            Node board = (Node) slots[9];
            Palette cursor = CityRules.getActivePalette();
            boolean result = true;
            switch (key) {
                case 1:
                case 2:
                case 3:
                case 4:
                    // Moves and placement are skipped while the task has flag five or is waiting,
                    // but the key still counts as handled.
                    if (!CityRules.isFlagFive(task) && !CityRules.isWaiting(task)) {
                        CityRules.moveCursor(CityRules.directionFor(key), CityRules.boardOf((Node) board.slots[4]));
                        CityRules.setFlags(false, false, false, this);
                    }
                    break;
                case 5:
                    if (!CityRules.isFlagFive(task) && !CityRules.isWaiting(task)) {
                        Palette placement = CityRules.getActivePalette();
                        // In palette modes other than 1 and 2 no placement is tried: the title
                        // goes to a dialog and the state to 0.
                        if (placement.mode != 1 && placement.mode != 2) {
                            Node dialog = CityRules.getDialogNode();
                            CityRules.showMessage(CityRules.titleOf(this), dialog);
                            CityRules.setState((byte) 0, this);
                        } else {
                            int x = CityRules.column(placement);
                            int y = CityRules.row(placement);
                            int size = CityRules.getSize(placement);
                            Node target = (Node) slots[9];
                            // The city builds only in its play task (canBuild), not while an
                            // event runs.
                            if (CityRules.canBuild(task) && CityRules.canPlaceAt(x, y, size, target)) {
                                CityRules.beginPlacement(target);
                                // The item type comes from the placement info; the result state is
                                // 3, 4 or 5 by the type's category, and feedback 3 follows a
                                // placement while feedback 2 follows a refused one.
                                byte itemType = CityRules.getItemType(CityRules.getPlacementInfo());
                                CityRules.placeItem(itemType, x, y, target);
                                CityRules.clearSelection(target);
                                CityRules.setHighlighted(false, (Node) slots[10]);
                                CityRules.closeDialog(this);
                                // The kinds' categories are in the city's type table (its level
                                // data), which isPrimaryType and isSecondaryType read.
                                Node inventory = CityRules.getStats(CityRules.getCity());
                                if (CityRules.isPrimaryType(itemType, inventory)) {
                                    CityRules.setResultState((byte) 3, this);
                                } else if (CityRules.isSecondaryType(itemType, inventory)) {
                                    CityRules.setResultState((byte) 4, this);
                                } else {
                                    CityRules.setResultState((byte) 5, this);
                                }
                                CityRules.showFeedback(3, this);
                            } else {
                                CityRules.showFeedback(2, this);
                            }
                        }
                        CityRules.refreshView((Node) slots[10]);
                        // The root's counters[1] is reset after the key; cancel does the same, and
                        // so does kind 87 when a screen opens.
                        CityRules.getRoot().counters[1] = 0;
                    }
                    break;
                case 6:
                    // In palette mode 1 the selection is dropped and the dialog closed; otherwise
                    // handleCancel decides whether the key was used.
                    if (1 == cursor.mode) {
                        CityRules.clearSelection(board);
                        CityRules.setHighlighted(false, (Node) slots[10]);
                        CityRules.refreshView((Node) slots[10]);
                        CityRules.closeDialog(this);
                    } else {
                        result = CityRules.handleCancel(this);
                    }
                    if (result) {
                        CityRules.getRoot().counters[1] = 0;
                    }
                    break;
                case 17:
                    // A successful rotation sets states[0] to 10 on the board's slot-3 node.
                    if (CityRules.tryRotate(this)) {
                        ((Node) board.slots[3]).states[0] = 10;
                    }
                    break;
                default:
                    result = false;
                    break;
            }
            return result;
        }
        if (currentKind == 79) {
            // Kind 79 gives its command list in slot 14 the first chance, then handles moves, key
            // 5 and key 18 itself.
            if (((Node) slots[14]).handleKeyPress(key)) {
                return true;
            }
            boolean handled = true;
            Palette cursor = CityRules.boardOf((Node) slots[13]);
            switch (key) {
                case 1:
                case 2:
                case 3:
                case 4:
                    CityRules.moveCursor(CityRules.directionFor(key), cursor);
                    // A move switches off the cursor node and sets active, so the next
                    // update(tick, dt) rebuilds the tile tip.
                    CityRules.setActive(false, (Node) slots[13]);
                    active = 1;
                    break;
                case 5: {
                    Palette target = CityRules.boardOf((Node) slots[13]);
                    Node area = CityRules.getParentNode(CityRules.getCity());
                    int x = CityRules.column(target);
                    int y = CityRules.row(target);
                    // With a cell under the cursor and no handler yet, a Command with code 4 is
                    // attached for an unblocked tile, and a blocked tile does nothing; in any
                    // other case the tile is selected and -45 dispatched.
                    if (CityRules.hasCell(x, y, area)) {
                        if ((Command) slots[11] == null) {
                            Cell tile = CityRules.findItem(x, y, area);
                            if (!CityRules.isTileBlocked(tile)) {
                                CityRules.showHint(24, this);
                                Command handler = new Command(this, (byte) 4, tile, 0);
                                slots[11] = handler;
                                CityRules.attachHandler((Command) slots[11], (Node) slots[14]);
                            }
                            break;
                        }
                    }
                    Palette selected = CityRules.boardOf((Node) slots[13]);
                    Node selector = (Node) slots[8];
                    CityRules.selectTile(CityRules.column(selected), CityRules.row(selected), selector);
                    dispatchCommand(-45);
                    break;
                }
                case 18:
                    // Key 18 calls toggleMarker when slot 13's states[8] is 0; otherwise it sets
                    // the marker's slot-19 node to endless repeats and an 800 delay and sets the
                    // idle countdown back to 4500.
                    if (((Node) slots[13]).states[8] != 0) {
                        Node marker = (Node) slots[13];
                        if (marker.states[8] != 0) {
                            CityRules.setRepeatCount(-1, (Node) marker.slots[19]);
                            CityRules.setDelay(800, (Node) marker.slots[19]);
                            marker.counters[0] = 4500;
                        }
                        break;
                    }
                    CityRules.toggleMarker((Node) slots[13]);
                    break;
                default:
                    handled = false;
                    break;
            }
            return handled;
        }
        return false;
    }

    /**
     * Command ids are checked through hasFlag by default; kinds 59, 79, 131, 154, 158, 172 and 188
     * add their own handling first.
     */
    public boolean handleCommand(int key) {
        switch (kind) {
            case 59:
                {
                    int shouldClose = 0;
                    // Id -35 closes the panel with selectIcon(1) when no locale can be chosen; the
                    // result still only says whether hasFlag accepts the id.
                    if (key == -35) {
                        if (!CityRules.canChooseLocale()) {
                            shouldClose = 1;
                        } else {
                            shouldClose = 0;
                        }
                    }
                    boolean handled;
                    if (CityRules.hasFlag(key)) {
                        handled = true;
                    } else {
                        handled = false;
                    }
                    Node panel = (Node) ((Node) CityRules.getRoot().slots[10]).slots[9];
                    if (shouldClose != 0) {
                        CityRules.selectIcon(1, false, panel);
                    }
                    return handled;
                }
            case 79:
                {
                    int commandHandled;
                    // Kind 79 answers true when its slot-11 command takes the id or hasFlag
                    // accepts it.
                    if ((Command) slots[11] != null && ((Command) slots[11]).handleCommand(key)) {
                        commandHandled = 1;
                    } else {
                        commandHandled = 0;
                    }
                    if (commandHandled == 0 && !CityRules.hasFlag(key)) {
                        return false;
                    }
                    return true;
                }
            case 91:
            case 94:
            case 105:
            case 116:
            case 124:
                return CityRules.hasFlag(key);
            case 131:
                {
                    boolean handled = false;
                    Node first = (Node) CityRules.getEntry(5, (Node) slots[4]);
                    Node second = (Node) CityRules.getEntry(6, (Node) slots[4]);
                    // A key of 0 never takes this branch, even when a child's states[10] byte is
                    // also 0, so an unset code cannot fire the event.
                    if (key != 0 && (key == -32 || key == (byte) first.states[10] || key == (byte) second.states[10])) {
                        Resource target = (Resource) ((Node) ((Node) CityRules.getRoot().slots[10]).slots[13]).slots[0];
                        // slots[11] holds a Node array here, and the index comes from counters[2]
                        // of the node in slots[13], so that value must stay within the array.
                        CityRules.copyResource((Resource) ((Node[]) slots[11])[((Node) slots[13]).counters[2]].slots[1], target);
                        // The follow-up check only runs while slots[12] reports a positive count
                        // in counters[1]; otherwise handled stays false after the event.
                        if (((Node) slots[12]).counters[1] > 0) {
                            // The child's states[10] is truncated to a byte before the check,
                            // matching how the keys were compared above.
                            if (CityRules.hasFlag((byte) CityRules.getItemAt(((Node) slots[12]).counters[2], (Node) slots[12]).states[10])) {
                                handled = true;
                            } else {
                                handled = false;
                            }
                        }
                    } else if (CityRules.hasFlag(key)) {
                        handled = true;
                    } else {
                        handled = false;
                    }
                    return handled;
                }
            case 154:
                {
                    boolean handled;
                    if (CityRules.hasFlag(key)) {
                        handled = true;
                    } else {
                        handled = false;
                    }
                    // For ids -35 and -36 the result is replaced by hasFlag(-56), whatever hasFlag
                    // said for the id itself.
                    if (key == -35 || key == -36) {
                        if (CityRules.hasFlag(-56)) {
                            handled = true;
                        } else {
                            handled = false;
                        }
                    }
                    return handled;
                }
            case 158:
                {
                    int firstHandled;
                    // The commands in slots 13, 14 and 15 are tried in that order until one takes
                    // the id; an empty slot counts as not taken.
                    if ((Command) slots[13] != null && ((Command) slots[13]).handleCommand(key)) {
                        firstHandled = 1;
                    } else {
                        firstHandled = 0;
                    }
                    int secondHandled;
                    if (firstHandled == 0 && ((Command) slots[14] == null || !((Command) slots[14]).handleCommand(key))) {
                        secondHandled = 0;
                    } else {
                        secondHandled = 1;
                    }
                    boolean handled;
                    if (secondHandled == 0 && ((Command) slots[15] == null || !((Command) slots[15]).handleCommand(key))) {
                        handled = false;
                    } else {
                        handled = true;
                    }
                    boolean result = handled;
                    if (!handled) {
                        switch (key) {
                            case 2:
                                {
                                    CityRules.pauseScreen(this);
                                    // Id 2 pauses and lowers counter 5 when the next level is 0,
                                    // counter 4 for any other level except 2, and neither for
                                    // level 2.
                                    byte level = CityRules.getNextLevel(false, (Node) slots[9]);
                                    if (level != 2) {
                                        int counter;
                                        if (level == 0) {
                                            counter = 5;
                                        } else {
                                            counter = 4;
                                        }
                                        CityRules.decrementCounter(counter, this);
                                    }
                                    CityRules.setFlags(false, false, false, this);
                                    break;
                                }
                            case 4:
                                CityRules.pauseScreen(this);
                                CityRules.accumulateCost((byte) 0, this);
                                break;
                            case 5:
                                {
                                    CityRules.pauseScreen(this);
                                    Node owner = (Node) slots[9];
                                    // Id 5 resets the palette to its template's width and height
                                    // with state 2, moves the owner's slot-6 node to set-up stage
                                    // 5 and opens dialog 0.
                                    Palette palette = CityRules.getPalette((Node) owner.slots[4]);
                                    Cell template = palette.template;
                                    palette.template = template;
                                    palette.width = template.width;
                                    palette.height = template.height;
                                    palette.state = 2;
                                    CityRules.setSetupStage((byte) 5, (Node) owner.slots[6]);
                                    CityRules.openDialog((byte) 0, null, this);
                                    break;
                                }
                            case 6:
                                {
                                    // Id 6 runs the task in slot 9's slot 3 forward by the
                                    // building interval until hasValue reports a value; the task's
                                    // active is 0 during the loop and 1 after it.
                                    Node task = (Node) ((Node) slots[9]).slots[3];
                                    task.active = 0;
                                    CityRules.resetCounter(false, task);
                                    while (!CityRules.hasValue(task)) {
                                        CityRules.advanceTask(CityRules.BUILDING_SIM_INTERVAL, task);
                                    }
                                    task.active = 1;
                                    break;
                                }
                            case 7:
                                CityRules.pauseScreen(this);
                                // Slot 1 is released unless counters[1] is 24, and counters[3]
                                // becomes 6 in either case.
                                if (24 != counters[1]) {
                                    CityRules.release((Node) slots[1]);
                                }
                                counters[3] = 6;
                                CityRules.setActive(true, (Node) ((Node) CityRules.getRoot().slots[10]).slots[6]);
                                flag = 1;
                                break;
                            default:
                                // For other ids the result is isFlagFive of this node; in every
                                // case refreshView runs, and hasFlag can still make the answer
                                // true.
                                result = CityRules.isFlagFive(this);
                                break;
                        }
                    }
                    CityRules.refreshView(this);
                    if (!result && !CityRules.hasFlag(key)) {
                        return false;
                    }
                    return true;
                }
            case 172:
                {
                    boolean handled;
                    if (CityRules.hasFlag(key)) {
                        handled = true;
                    } else {
                        handled = false;
                    }
                    // Keys from -90 to -64 inclusive that nothing else took reset the root and set
                    // the language from the key's mapped code.
                    if (!handled && key <= -64 && key >= -90) {
                        Node root = CityRules.getRoot();
                        CityRules.resetAll(root);
                        short language = (short) CityRules.mapCode(key);
                        CityRules.setCurrentValue(language);
                        // The choice becomes the language in use.
                        CityRules.applyLanguage(language);
                        if (CityRules.hasFlag(-56)) {
                            handled = true;
                        } else {
                            handled = false;
                        }
                    }
                    return handled;
                }
            case 188:
                {
                    int handled = 0;
                    // Key 11 picks the tile under the cursor and answers with a key code for the action.
                    if (key == 11) {
                        Node widget = CityRules.getCurrentTop();
                        Node board = CityRules.getCityProgress(CityRules.getCurrentTop());
                        Action action = (Action) ((Node) CityRules.getRoot().slots[10]).slots[11];
                        int refresh = 1;
                        handled = 1;
                        int index = CityRules.getIndexOffset(counters[7], board);
                        // A board for which isFlagSix holds always answers -48 without the range or
                        // occupancy checks.
                        if (CityRules.isFlagSix(board)) {
                            widget.counters[0] = index;
                            CityRules.post(-48, action);
                        } else if (CityRules.isInRange(index, board) && !((boolean[]) board.slots[1])[index]) {
                            widget.counters[0] = index;
                            int status = CityRules.getSavedSite(widget);
                            if (CityRules.isSecondReady()) {
                                if (status == index && !((boolean[]) board.slots[0])[status]) {
                                    CityRules.post(-50, action);
                                } else if (status != 9 && !((boolean[]) board.slots[0])[status]) {
                                    CityRules.post(8, action);
                                } else {
                                    CityRules.post(-48, action);
                                }
                            } else {
                                CityRules.post(-48, action);
                            }
                        } else {
                            // An index out of range, or with its slot-1 flag set, only selects
                            // icon 1 and skips resetAll.
                            CityRules.selectIcon(1, false, (Node) ((Node) CityRules.getRoot().slots[10]).slots[9]);
                            refresh = 0;
                        }
                        if (refresh != 0) {
                            CityRules.resetAll(CityRules.getRoot());
                        }
                    }
                    if (handled == 0 && !CityRules.hasFlag(key)) {
                        return false;
                    }
                    return true;
                }
            default:
                if (CityRules.hasFlag(key)) {
                    return true;
                }
                return false;
        }
    }

    /**
     * Releases view state by kind: most kinds call releaseView, while the group kinds release only
     * the subviews of a kind-118 child in slot 9.
     */
    public void releaseSlots() {
        switch (kind) {
            case 7:
            case 41:
            case 100:
            case 103:
            case 126:
            case 128:
            case 149:
                return;
            case 26:
            case 154:
                CityRules.releaseView(this);
                // After releaseView, the node in slot 12 is switched off with setActive(false).
                CityRules.setActive(false, (Node) slots[12]);
                return;
            case 56:
            case 90:
            case 119:
            case 132:
            case 157:
            case 181:
                {
                    Node child = (Node) slots[9];
                    // Only a child of kind 118 gets its subviews released; these kinds skip
                    // releaseView altogether.
                    if (child.kind != 118) {
                        return;
                    }
                    CityRules.releaseSubviews(child);
                    return;
                }
            case 131:
                CityRules.releaseView(this);
                // No code sets the product list's slots[9]: without it there is no focus to clear.
                if (slots[9] != null) {
                    CityRules.setFocusedItem(null, (Node) ((Node) slots[9]).slots[2]);
                }
                return;
            case 188:
                // Each of slots 22, 24 and 23 is unlinked by clearing its slot 0 and setting
                // counters[0] to -1 before the size reset, so a stale link cannot remain.
                if ((Node) slots[22] != null) {
                    Node slot = (Node) slots[22];
                    slot.slots[0] = null;
                    slot.counters[0] = -1;
                }
                if ((Node) slots[24] != null) {
                    Node slot = (Node) slots[24];
                    slot.slots[0] = null;
                    slot.counters[0] = -1;
                }
                if ((Node) slots[23] != null) {
                    Node slot = (Node) slots[23];
                    slot.slots[0] = null;
                    slot.counters[0] = -1;
                }
                CityRules.releaseView(this);
                return;
            default:
                CityRules.releaseView(this);
                return;
        }
    }

    /**
     * Gives a screen its owner in slot 1 by kind: a kind-30 node for the listed kinds, a kind-175
     * node built on slot 11 for kind 146, a kind-84 node for kind 154 and a kind-147 node
     * otherwise; kind 87's update calls it when an opening screen has no owner yet.
     */
    public void createOwner() {
        switch(this.kind) {
            case 79:
            case 91:
            case 94:
            case 105:
            case 116:
            case 124:
            case 158:
            case 174:
                this.slots[1] = new Node(30);
                break;
            case 146:
                this.slots[1] = new Node((Node)this.slots[11], 175);
                break;
            case 154:
                this.slots[1] = new Node(84);
                break;
            default:
                this.slots[1] = new Node(147);
        }

    }

    /**
     * Reports activity by kind: some kinds always answer true, command lists and kinds 49 and 158
     * ask their parts, and the rest use active and getLevel.
     */
    public boolean isActive() {
        switch (kind) {
            case 39:
                {
                    // For two commands where only the second is active, hasCommands is 1, result
                    // starts false and ends true.
                    int hasCommands;
                    if (counters[0] > 0) {
                        hasCommands = 1;
                    } else {
                        hasCommands = 0;
                    }
                    boolean empty;
                    if (hasCommands == 0) {
                        empty = true;
                    } else {
                        empty = false;
                    }
                    boolean result = empty;
                    // A node with no commands counts as active. Otherwise it is active if any
                    // command in the first counters[0] entries is active.
                    for (int index = 0; index < counters[0]; index++) {
                        result |= ((Command[]) slots[0])[index].isActive();
                    }
                    return result;
                }
            case 49:
                // Kind 49 is inactive only when states[8] and states[9] are both 0 and the child in
                // slots[4] is inactive too.
                if (states[9] == 0 && states[8] == 0 && !((Node) slots[4]).isActive()) {
                    return false;
                }
                return true;
            case 79:
            case 87:
            case 91:
            case 94:
            case 105:
            case 108:
            case 113:
            case 116:
            case 122:
            case 124:
            case 125:
            case 138:
            case 162:
            case 164:
            case 171:
            case 174:
                return true;
            case 158:
                // Kind 158 is active only when slot 12 holds no command and its slot-17 list is
                // active.
                if ((Command) slots[12] == null && ((Node) slots[17]).isActive()) {
                    return true;
                }
                return false;
            default:
                // By default a node is active when active is set and its level is not 5.
                if (active != 0 && CityRules.getLevel(this) != 5) {
                    return true;
                }
                return false;
        }
    }

    public void pause() {}

    public void setEnabled(boolean enabled) {
        // A soft key (kind 19) holds only its text: it keeps the state in its flag.
        if (kind == 19) {
            flag = (short) (enabled ? 1 : 0);
            return;
        }
        // Other kinds hand the state to the node in slot 0 twice, once as its descriptor and once
        // as its active switch.
        CityRules.setDescriptor(enabled, (Node) slots[0]);
        CityRules.setActive(enabled, (Node) slots[0]);
    }

    /**
     * Pushes changed rating inputs to the view in slot 0 and recomputes the rounded rating, capped
     * at 100.
     */
    public void updateRating() {
        // Entries 0 to 4 are compared with the values cached in slot 2; only a changed value is
        // mapped through lowerBound against the view's slot-9 resource, written to its list and
        // cached.
        for (int slot = 0; slot <= 4; slot++) {
            int value = CityRules.lookupIndex((byte) slot, CityRules.getMap(CityRules.getCurrentTop()));
            if (value != ((int[]) slots[2])[slot]) {
                Node view = (Node) slots[0];
                CityRules.setAt((Node[]) view.slots[8], (byte) slot, CityRules.lowerBound((Resource) view.slots[9], value));
                ((int[]) slots[2])[slot] = value;
            }
        }
        if (kind != 171) {
            CityRules.updateStatistics(this);
        } else {
            CityRules.updateSummary(this);
        }
        Node focus = CityRules.getFocus();
        // Parts are summed as 16.16 fixed point and rounded back to an integer.
        int base = (100 * CityRules.getViewLevel(CityRules.getEntry()) << 16) / 9;
        // For view level 9 and completion 60 with requirements unmet, base is 100 << 16 and bonus
        // 10 << 16, so the rating comes to 110 and is capped at 100.
        int bonus = (CityRules.getCompletionPercent(focus) << 16) / 6;
        int adjusted = bonus;
        if (CityRules.meetsAllRequirements(focus) || CityRules.isRoot(focus)) {
            adjusted = bonus + 1092266;
        }
        // The addition binds before the shifts, so this is (sum + 32768) >> 16, rounding to the
        // nearest whole; the further << 16 >> 16 keeps only the low 16 bits as a signed value.
        int rating = base + adjusted + 32768 >> 16 << 16 >> 16;
        if (rating > 100) {
            rating = 100;
        }
        // The progress view is only touched when the rounded rating changes, and counters[0] caches
        // the last value sent.
        if (rating != counters[0]) {
            CityRules.assignValue(rating, (Node) slots[0]);
            counters[0] = rating;
        }
    }

    /**
     * Builds a screen kind from a rectangle and a style: 132, 26, 181 and 119 keep their kind,
     * anything else becomes kind 154 with active 0, and each passes the rectangle and style to
     * setup.
     */
    public Node(int x, int y, int width, int height, int style, int type) {
        switch(type) {
            case 132:
                CityRules.initType((short)132, 24, 8, 12, this);
                CityRules.setup(x, y, width, height, style, this);
                break;
            case 26:
                CityRules.initType((short)26, 13, 0, 11, this);
                CityRules.setup(x, y, width, height, style, this);
                break;
            case 181:
                CityRules.initType((short)181, 24, 8, 11, this);
                CityRules.setup(x, y, width, height, style, this);
                break;
            case 119:
                CityRules.initType((short)119, 29, 8, 11, this);
                CityRules.setup(x, y, width, height, style, this);
                break;
            default:
                CityRules.initType((short)154, 13, 0, 11, this);
                CityRules.setup(x, y, width, height, style, this);
                this.active = 0;
                break;
        }
    }

    /**
     * Updates only the node in slot 0; kind 158's update calls it on its toolbar, whose slot 0 is
     * the kind-134 catalogue.
     */
    public void updateChild() {
        ((Node) slots[0]).update();
    }

    public void disposeChildren() {
        if (kind != 39) {
            // The city screen's toolbar disposes its catalogue, which gives back its group (144)
            // and the language groups that group needs.
            ((Node) slots[0]).dispose();
            return;
        }
        // Kind 39 forwards the tick to each of its counters[0] commands; every other kind disposes
        // the single child in slots[0].
        for (int index = 0; index < counters[0]; index++) {
            ((Command[]) slots[0])[index].release();
        }
    }

    /**
     * Runs slot 0, hides this node, sets counters[1] to 3000 and prepares it before rating; kind
     * 171's update lowers counters[1] by dt and calls stop once it reaches 0 or below.
     */
    public void prepareAndRate() {
        ((Node) slots[0]).execute();
        CityRules.setVisible(false, this);
        counters[1] = 3000;
        CityRules.prepare(this);
        updateRating();
    }

    /**
     * Offers one frame to a command list; kinds 79 and 158 call it on their lists and cut their
     * own frame short when it returns true.
     */
    public boolean advance(int tick, int dt) {
        int index = 0;

        while(true) {
            // Only the first counters[0] commands are asked; the first one that holds the frame
            // ends the search, and none gives false.
            if (index >= counters[0]) {
                return false;
            }

            if (((Command[]) slots[0])[index].advance(tick, dt)) {
                return true;
            }

            ++index;
        }
    }

    /**
     * True once slot 0 holds a node that isLoaded reports loaded; kind 49's update uses it to show
     * its indicator.
     */
    public boolean isReady() {
        return (Node) slots[0] != null && CityRules.isLoaded((Node) slots[0]);
    }

    // Draws again what this node shows in slots[0]; a node that holds no widget there (the
    // screens' boxes and panels keep arrays or texts) has nothing to draw again. The city
    // screen's toolbar (kind 171) sets up its catalogue (slots[0], kind 134) when the screen is
    // set up (fetchParts 158), as its updateChild loads it and prepareAndRate runs it.
    public void refresh() {
        if (kind == 171) {
            CityRules.fetchParts((Node) slots[0]);
            return;
        }
        if (slots.length > 0 && slots[0] instanceof Node) {
            CityRules.invalidate((Node) slots[0]);
        }
    }

    // Starts loading what this node needs: update() refills its slots from lookupSlot, whose
    // resource groups are then registered and loaded; isLoaded(node) tells when that is done.
    // Callers call it once and then poll isLoaded over later frames.
    public void load() {
        update();
    }

    // A list item was chosen (message -111): its code (states[10]) is a command id in the same
    // space as the ids handleCommand takes (-35, -56, ...); kind 131 runs the chosen child's code the
    // same way through hasFlag. Returns whether the command was handled.
    public boolean selectItem(byte code) {
        return handleCommand(code);
    }

    // Issues a command id to this node (kind 79 sends -45 after selecting a tile): the command in
    // slots[11] gets it first, then the id check (handleCommand).
    public void dispatchCommand(int command) {
        handleCommand(command);
    }

    // Sends an event id through this node's command handling (kinds 91/94/105 send -56 when their
    // time runs out; -56 is the id handleCommand also consults for -35/-36).
    public void sendEvent(int event) {
        handleCommand(event);
    }

    /**
     * Builds a grid node: type 100 gets twenty slots with three ten-entry Node arrays, and any
     * other type becomes kind 41; both call setupGrid with the size and flag.
     */
    public Node(byte size, boolean flag, int type) {
        switch(type) {
            default: {
                CityRules.initType((short) 41, 14, 9, 2, this);
                CityRules.setupGrid(size, flag, 4948119, this);
                break;
            }
            case 100: {
                CityRules.initType((short) 100, 20, 9, 3, this);
                CityRules.setupGrid(size, flag, 4980888, this);
                slots[14] = null;
                slots[19] = null;
                slots[17] = null;
                slots[14] = new Node[10];
                slots[19] = new Node[10];
                slots[17] = new Node[10];
                // counters[2] 5 is how far kind 100's dispose walks slots 14 and 19, which stays
                // within their ten entries.
                counters[2] = 5;
            }
        }
    }

    /**
     * Type 38 opens a resource and reads its header; any other type stores a copy of the resource
     * and registers the node as kind 0.
     */
    public Node(Resource source, int type) {
        switch(type) {
            default: {
                CityRules.initType((short) 0, 3, 0, 0, this);
                slots[2] = null;
                Resource copy = new Resource(source, 0);
                slots[1] = copy;
                CityRules.register(this);
                break;
            }
            case 38: {
                CityRules.initType((short) 38, 3, 0, 5, this);
                slots[0] = new byte[4];
                Resource path = new Resource(0);
                slots[1] = path;
                Resource target = (Resource) slots[1];
                Resource joined = CityRules.appendedTo(source, CityRules.appendBytes((byte) 47));
                CityRules.copyResource(CityRules.appendedTo(CityRules.appendBytes((byte) 46), joined), target);
                CityRules.openResource(0, this);
                // The header is read only when openResource left an InputStream in slot 2.
                if ((InputStream) slots[2] != null) {
                    // 4096 is a default in counters[1] and counters[4], used until the two header ints
                    // have been read.
                    counters[1] = 4096;
                    counters[4] = counters[1];
                    int first = CityRules.readInt(this);
                    int second = CityRules.readInt(this);
                    // The two header ints take 8 bytes, so the read position in counters[2] moves
                    // forward by 8.
                    counters[2] = counters[2] + 8;
                    // A first int of 0, or one larger than the second, is replaced by the second:
                    // header (0, 512) makes counters 4, 1 and 3 all 512, while (256, 512) gives
                    // 256, 512 and 256.
                    if (first == 0 || second < first) {
                        first = second;
                    }
                    counters[4] = first;
                    counters[1] = second;
                    counters[3] = first;
                    CityRules.seekStream(0, this);
                }
            }
        }
    }

    public Node(int style, int resourceId, int limit, int type) {
        // Types 91 and 105 keep their own kind; any other type becomes kind 94. All three store
        // the limit in counters[6] and set counters[5] to 1.
        if (type != 91) {
            if (type != 105) {
                CityRules.initType((short) 94, 8, 0, 8, this);
                CityRules.setCounter(style, resourceId, this);
                // counters[6] is the limit that update(tick, dt) compares the accumulated
                // counters[7] against before removing slot 1 and sending -56.
                counters[6] = limit;
                counters[5] = 1;
                return;
            }
            CityRules.initType((short) 105, 8, 0, 8, this);
            CityRules.setCounter(style, resourceId, this);
            counters[6] = limit;
            counters[5] = 1;
            return;
        }
        CityRules.initType((short) 91, 8, 0, 8, this);
        CityRules.setCounter(style, resourceId, this);
        counters[6] = limit;
        counters[5] = 1;
    }

    public Node(int style, int resourceId, int limit, int minimum, int maximum, int current, int offset, int step) {
        // Builds kind 183 with eleven slots and twelve counters; execute reads the six stored ints
        // as property entries and colors, and the two children go into slots 10 and 9.
        CityRules.initType((short) 183, 11, 0, 12, this);
        CityRules.initChildren(style, resourceId, this);
        active = 1;
        counters[11] = limit;
        counters[8] = minimum;
        counters[9] = maximum;
        counters[6] = offset;
        counters[10] = current;
        counters[7] = step;
        Node toggle = new Node(true, true);
        slots[10] = toggle;
        CityRules.addMember((Node) slots[10], this);
        Node box = new Node(false, 118);
        slots[9] = box;
        CityRules.addMember((Node) slots[9], this);
    }

    /**
     * Builds kind 128 with setStyle and an eight-entry Node array in slot 10; the three booleans
     * become states 7, 8 and 9 as 1 or 0.
     */
    public Node(boolean first, boolean second, boolean third) {
        CityRules.initType((short) 128, 12, 10, 2, this);
        CityRules.setStyle(4718736, this);
        slots[10] = null;
        slots[10] = new Node[8];
        states[7] = (short) (first ? 1 : 0);
        states[8] = (short) (second ? 1 : 0);
        states[9] = (short) (third ? 1 : 0);
    }

    /**
     * Builds the kind-188 mode screen: children in slots 11, 12 and 19, image tables for three
     * modes, position tables in slots 27 and 28, and states[2] 1 so the next execute recomputes
     * the mode.
     */
    public Node(int style, int resourceId, boolean flag) {
        CityRules.initType((short) 188, 30, 4, 8, this);
        CityRules.initChildren(style, resourceId, this);
        slots[16] = null;
        slots[15] = null;
        slots[10] = null;
        slots[27] = null;
        slots[28] = null;
        slots[17] = null;
        Node box = new Node(false, 118);
        slots[11] = box;
        Node child = new Node(190);
        slots[12] = child;
        Node toggle = new Node(true, true);
        slots[19] = toggle;
        slots[16] = new Resource[3];
        slots[15] = new Picture[3];
        // Twelve icon buffers cover three modes of four icons each, the mode * 4 + step layout
        // that execute and handleMessage index.
        slots[10] = new byte[12][];
        slots[27] = new int[3];
        slots[28] = new int[3];
        states[1] = (short) (flag ? 1 : 0);
        states[2] = 1;
        counters[7] = 0;
        slots[17] = new Resource[3];
        CityRules.addMember((Node) slots[19], this);
        CityRules.addMember((Node) slots[11], this);
        CityRules.addMember((Node) slots[12], this);
    }

    /**
     * Builds kind 117 for a template at a column and row; slot 3 gets 2 * size * size ints, the
     * same length execute clears, so size 3 gives 18.
     */
    public Node(int column, int row, Cell template) {
        CityRules.initType((short) 117, 4, 0, 6, this);
        slots[3] = null;
        counters[3] = column;
        counters[4] = row;
        counters[1] = -1;
        counters[2] = -1;
        int[] cells = new int[CityRules.getSize(template) * CityRules.getSize(template) * 2];
        slots[3] = cells;
        slots[1] = template;
    }

    /**
     * Builds kind 63 holding two shorts in states 0 and 1 and two bytes in flag and active.
     */
    public Node(short first, short second, byte modeValue, byte activeValue) {
        CityRules.initType((short) 63, 1, 2, 0, this);
        states[0] = first;
        states[1] = second;
        flag = modeValue;
        this.active = activeValue;
    }

    public Node(boolean enabled, int type) {
        if (type != 112) {
            CityRules.initType((short) 118, 7, 0, 0, this);
            CityRules.initNodeArrays(enabled, this);
            return;
        }
        CityRules.initType((short) 112, 7, 11, 4, this);
        CityRules.setOptions(enabled, this);
    }

    public Node(Surface surface, int type) {
        // counters[1]: the frame of the sheet drawn (setCursorFrame).
        CityRules.initType((short) 62, 4, 7, 2, this);
        slots[2] = null;
        slots[3] = null;
        Palette palette = CityRules.getMarkerBoard();
        slots[1] = palette;
        slots[0] = surface;
        slots[2] = new short[64];
        slots[3] = new short[64];

        for (int row = 0; row < 8; row++) {
            for (int column = 0; column < 8; column++) {
                short[] xOffsets = (short[]) slots[2];
                int cell = row * 8 + column;
                xOffsets[cell] = (short) (-row * 8 - -column * 4);
                ((short[]) slots[3])[cell] = (short) (-row * 2 + -column * 8);
            }
        }

        states[4] = 0;
        states[5] = 0;
        states[6] = 0;
        states[3] = 0;
        states[0] = 0;
        states[1] = 0;
        states[2] = 0;
        active = 0;
    }

    public Node(boolean enabled, boolean modeFlag) {
        CityRules.initType((short) 95, 9, 0, 2, this);
        slots[3] = null;
        active = (short) (enabled ? 1 : 0);
        flag = (short) (modeFlag ? 1 : 0);
        counters[1] = 0;
    }

    public Node(int value, byte modeValue) {
        CityRules.initType((short) 57, 2, 0, 2, this);
        flag = modeValue;
        counters[1] = value;
    }

    public Node(Resource title, Resource subtitle, Resource caption, Resource label, Resource detail, Surface surface, int type) {
        CityRules.initType((short) 77, 4, 0, 0, this);
        Resource titleCopy = new Resource(title, 0);
        slots[1] = titleCopy;
        new Resource(subtitle, 0);
        Resource detailCopy = new Resource(detail, 0);
        slots[2] = detailCopy;
        new Resource(label, 0);
        Resource captionCopy = new Resource(caption, 0);
        slots[3] = captionCopy;
        slots[0] = surface;
    }

    public Node(Resource first, Resource second, int type) {
        CityRules.initType((short) 76, 2, 0, 1, this);
        Resource firstCopy = new Resource(first, 0);
        slots[1] = firstCopy;
        Resource secondCopy = new Resource(second, 0);
        slots[0] = secondCopy;
    }

    public Node(int column, int row, int duration, Cell template) {
        CityRules.initType((short) 40, 3, 0, 5, this);
        counters[2] = column;
        counters[3] = row;
        counters[1] = duration;
        slots[1] = template;
        byte templateType = template.type;
        // Template types 5 and 6 start with counters[0] set to the full duration. Type 6 also starts
        // active, with counters[4] set to 350.
        if (templateType == 5) {
            flag = 1;
            counters[0] = counters[1];
            return;
        }
        if (templateType == 6) {
            flag = 1;
            active = 1;
            counters[0] = counters[1];
            counters[4] = 350;
        }
    }

    public Node(Resource text, byte style, int value) {
        CityRules.initType((short) 11, 3, 0, 4, this);
        CityRules.loadRecord(text, style, value, true, this);
    }

    /**
     * Handles a message by this node's kind.
     * @param sender the node that sends it
     * @param message the message code
     * @param param the message's parameter
     * @return whether the message was handled
     */
    public boolean handleMessage(Node sender, int message, int param) {
        switch (kind) {
            case 7:
            case 41:
            case 56:
            case 100:
            case 103:
            case 119:
            case 126:
            case 128:
            case 132:
            case 157:
            case 181:
                return CityRules.handleMessage(sender, message, param, this);
            case 22:
            case 30:
            case 49:
            case 78:
            case 84:
            case 99:
            case 112:
            case 130:
            case 134:
            case 147:
            case 175:
                // Passed on to the node in slots[4].
                return ((Node) slots[4]).handleMessage(sender, message, param);
            case 26:
            case 154:
                {
                    boolean handled;
                    // The node taken from slots[4] through getEntry gets the first chance.
                    // CityRules.handleMessage runs only if that send returns false.
                    if (CityRules.sendMessage(sender, message, param, (Node) CityRules.getEntry(4, (Node) slots[4]))) {
                        handled = true;
                    } else {
                        handled = CityRules.handleMessage(sender, message, param, this);
                    }
                    return handled;
                }
            case 50:
                {
                    boolean handled = false;
                    if (message == -109) {
                        CityRules.dismiss(this);
                        handled = true;
                    }
                    return handled;
                }
            case 51:
            case 75:
            case 92:
            case 96:
            case 146:
            case 161:
            case 165:
            case 178:
            case 183:
                return CityRules.handleMessage(sender, message, param, this);
            case 59:
                {
                    boolean handled = CityRules.handleMessage(sender, message, param, this);
                    if (message == -127 && sender instanceof Node && CityRules.isKindOf(sender.kind, (short) 93)) {
                        if ((byte) sender.states[4] == -1) {
                            Node target = (Node) slots[6];
                            boolean enabled;
                            if (param == 1) {
                                enabled = true;
                            } else {
                                enabled = false;
                            }
                            target.setEnabled(enabled);
                        }
                    } else if (message == -111 && param == 1) {
                        Node child = CityRules.getChild(sender.counters[2], sender);
                        if ((byte) child.states[4] != -1) {
                            handled = selectItem((byte) child.states[10]);
                        }
                    }
                    return handled;
                }
            case 69:
                if ((Node) slots[10] != null && ((Node) slots[10]).handleMessage(sender, message, param) || CityRules.handleMessage(sender, message, param, this)) {
                    return true;
                }
                return false;
            case 79:
            case 91:
            case 94:
            case 105:
            case 116:
            case 124:
            case 158:
            case 174:
                return CityRules.processMessage(sender, message, param, this);
            case 90:
                // Same pattern as kind 69, but with slots[15].
                if ((Node) slots[15] != null && ((Node) slots[15]).handleMessage(sender, message, param) || CityRules.handleMessage(sender, message, param, this)) {
                    return true;
                }
                return false;
            case 115:
                if ((Node) slots[15] != null && CityRules.sendMessage(sender, message, param, (Node) slots[15]) || CityRules.handleMessage(sender, message, param, this)) {
                    return true;
                }
                return false;
            case 131:
                {
                    boolean handled = CityRules.handleMessage(sender, message, param, this);
                    if (message == -127 && param == 1) {
                        int childId = ((Node) slots[13]).counters[2];
                        if (childId != -1 && sender == CityRules.getChild(childId, (Node) slots[13]) && states[0] != 0) {
                            CityRules.applyChoice(childId, states[0] != 0, this);
                        }
                    }
                    return handled;
                }
            case 143:
                if (message == 1) {
                    // Toggles states[8].
                    int toggled;
                    if (states[8] == 0) {
                        toggled = 1;
                    } else {
                        toggled = 0;
                    }
                    states[8] = (short) toggled;
                }
                // This relies on slots[4] holding a Node, which is cast
                // without a null check.
                return ((Node) slots[4]).handleMessage(sender, message, param);
            case 149:
                {
                    boolean handled;
                    if ((Node) slots[9] != null && CityRules.sendMessage(sender, message, param, (Node) slots[9])) {
                        handled = true;
                    } else {
                        handled = CityRules.handleMessage(sender, message, param, this);
                    }
                    return handled;
                }
            case 172:
                {
                    boolean handled = CityRules.handleMessage(sender, message, param, this);
                    if (!handled && message == -128 && sender instanceof Node && CityRules.isKindOf(sender.kind, (short) 93) && param == 1) {
                        CityRules.assign(CityRules.getMessage((byte) sender.states[10]), this);
                        handled = true;
                    }
                    return handled;
                }
            case 188:
                if (message == -128) {
                    CityRules.refresh((Node) slots[19]);
                }
                if (message == 1) {
                    switch (param) {
                        case 0:
                            CityRules.setPixels(((byte[][]) slots[10])[counters[7] * 4 + 3], ((Picture[]) slots[15])[counters[7]]);
                            CityRules.reset((Node) slots[25]);
                            if (states[0] == 0) {
                                CityRules.activate((Node) slots[8]);
                            }
                            states[3] = 0;
                            break;
                        case 1:
                            CityRules.openEntry(counters[7], this);
                            break;
                        case 2:
                            if (states[3] == 0) {
                                CityRules.activate((Node) slots[8]);
                            }
                            states[0] = 0;
                            break;
                        default:
                            break;
                    }
                }
                if (message == -125 && states[0] == 0 && states[3] == 0) {
                    int selected = ((Node) slots[8]).counters[2];
                    if (selected != counters[7]) {
                        // Moves from the current position to the newly selected one.
                        CityRules.setVisible(false, (Node) slots[13]);
                        int[] from = new int[2];
                        int[] xs = (int[]) slots[27];
                        int current = counters[7];
                        from[0] = xs[current];
                        from[1] = ((int[]) slots[28])[current];
                        int[] to = new int[2];
                        to[0] = ((int[]) slots[27])[selected];
                        to[1] = ((int[]) slots[28])[selected];
                        CityRules.storeValue(0, (short) 0, from, (short[]) slots[29]);
                        CityRules.storeValue(1, (short) 500, to, (short[]) slots[29]);
                        CityRules.activate(CityRules.getScreen());
                        states[0] = 1;
                        ((Node) slots[22]).counters[1] = 500;
                        Node timer = (Node) slots[22];
                        timer.slots[0] = (Node) slots[1];
                        timer.counters[0] = 1;
                        CityRules.startTimer((Node) slots[22]);
                        counters[7] = selected;
                        CityRules.update(this);
                    }
                }
                if ((Node) slots[12] != null && ((Node) slots[12]).handleMessage(sender, message, param) || CityRules.handleMessage(sender, message, param, this)) {
                    return true;
                }
                return false;
            case 190:
                {
                    boolean handled;
                    if ((Node) slots[1] == null) {
                        handled = false;
                    } else {
                        Node target = (Node) slots[0];
                        if ((Node) target.slots[5] != null && (message == -119 || message == -125)) {
                            if (param == 2) {
                                CityRules.finish(false, target);
                                CityRules.setTarget((Node) null, target);
                                target.slots[6] = null;
                            } else if (param == 1) {
                                CityRules.finish(true, target);
                                CityRules.setTarget((Node) null, target);
                                target.slots[6] = null;
                            }
                        }
                        if (!CityRules.sendMessage(sender, message, param, (Node) slots[1])) {
                            handled = false;
                        } else {
                            handled = true;
                        }
                    }
                    return handled;
                }
            default:
                return false;
        }
    }

    /**
     * A node of the given type built with table data.
     * @param data the source data
     * @param table the table
     * @param type the node type
     */
    public Node(Node data, Surface table, int type) {
        switch (type) {
            case 153:
                CityRules.initType((short)153, 7, 7, 0, this);
                CityRules.initFromTable(data, table, this);
                break;
            case 64:
                CityRules.initType((short)64, 4, 9, 0, this);
                CityRules.initFromTable(data, table, this);
                break;
            case 85:
                CityRules.initType((short)85, 4, 7, 0, this);
                CityRules.initFromTable(data, table, this);
                break;
            case 58:
                CityRules.initType((short)58, 4, 14, 0, this);
                CityRules.initFromTable(data, table, this);
                break;
            case 144:
                CityRules.initType((short)144, 4, 14, 0, this);
                CityRules.initFromTable(data, table, this);
                break;
            default:
                CityRules.initType((short)184, 4, 5, 0, this);
                CityRules.initFromTable(data, table, this);
                break;
        }
    }

    /**
     * A node built with a resource.
     * @param owner the owning node
     * @param palette the palette
     * @param resource the resource
     * @param x the x coordinate
     * @param y the y coordinate
     * @param width the width
     * @param height the height
     * @param style the style value
     */
    public Node(Node owner, Palette palette, Resource resource, short x, short y, short width, short height, byte style) {
        CityRules.initType((short)106, 6, 9, 1, this);
        CityRules.activate(this);
        states[7] = 1;
        CityRules.setOwner(owner, this);
        CityRules.initBounds(x, y, width, height, this);
        CityRules.setPalette(palette, this);
        CityRules.setResource(resource, this);
        CityRules.setDrawStyle(style, this);
    }

    /**
     * A node of the given type; most types copy their content from the source data.
     * @param data the source data
     * @param type the type code
     */
    public Node(Node data, int type) {
        switch (type) {
            case 1:
                CityRules.initType((short)1, 3, 0, 0, this);
                break;
            case 72:
                CityRules.initType((short)72, 4, 0, 0, this);
                // Slots 1 to 3 are cleared and then filled again with fresh arrays, so nothing
                // from initType is kept.
                slots[3] = null;
                slots[1] = null;
                slots[2] = null;
                slots[3] = new int[12][];
                slots[1] = new Resource[5];
                slots[2] = new Resource[4];
                // Sets up the index map.
                for (byte slot = 0; slot < 12; slot++) {
                    ((int[][])slots[3])[slot] = new int[2];
                    CityRules.setValueAt(slot, ((int[][])data.slots[3])[slot][0], this);
                }
                break;
            case 42:
                CityRules.initType((short)42, 9, 0, 2, this);
                slots[1] = null;
                // The capacity is fixed at 300. A cell count from getCount above 300 would
                // overflow the array in the copy loop below.
                slots[1] = new Cell[300];
                flag = (short) CityRules.getCount(data);
                slots[2] = new Condition(5);
                slots[3] = new Condition(6);
                slots[4] = new Condition(0);
                slots[5] = new Condition(1);
                slots[6] = new Condition(7);
                slots[7] = new Condition(2);
                slots[8] = new Condition(4);
                slots[0] = new Node(109);
                // Copies the Cell array.
                for (int i = 0; i < flag; i++) {
                    ((Cell[])slots[1])[i] = new Cell(((Cell[])data.slots[1])[i], 2);
                }
                break;
            case 49:
                CityRules.initType((short)49, 14, 11, 0, this);
                CityRules.initPanel(this);
                slots[9] = new Viewport(data, 2);
                slots[6] = new Node(18);
                slots[8] = new Node(151);
                states[10] = 1;
                slots[12] = new Node(185);
                states[9] = 1;
                break;
            case 108:
                CityRules.initType((short)108, 7, 0, 1, this);
                active = 3;
                slots[6] = data;
                slots[5] = new Node(35);
                counters[0] = 9;
                slots[3] = new Node(129);
                slots[2] = new Node(30);
                CityRules.addChild(this, (Node) slots[2]);
                break;
            case 136:
                CityRules.initType((short)136, 0, 0, 0, this);
                break;
            default:
                CityRules.initType((short)173, 4, 7, 0, this);
                CityRules.activate(this);
                states[4] = -1;
                CityRules.setOwner(data, this);
                break;
            case 162:
                CityRules.initType((short)162, 3, 0, 2, this);
                // This passes -1 where the three-argument constructor passes its duration.
                CityRules.initTimer(data, -1, this);
                break;
            case 122:
                CityRules.initType((short)122, 1, 0, 3, this);
                counters[2] = -1;
                counters[1] = -1;
                counters[0] = -1;
                slots[0] = data;
                CityRules.addChild(this, data);
                break;
            case 155:
                CityRules.initType((short)155, 11, 0, 1, this);
                slots[10] = null;
                slots[0] = null;
                counters[0] = data.counters[0];
                slots[2] = new Node((Node) data.slots[2], 42);
                slots[4] = (Node) data.slots[4];
                slots[1] = CityRules.copyNode(CityRules.getCity());
                slots[8] = new Node(15);
                slots[9] = new Node(15);
                slots[7] = new Node(15);
                slots[6] = new Node(142);
                slots[10] = new int[4];
                slots[3] = new Node((Node) data.slots[3], 72);
                // Copies the state array.
                slots[0] = new boolean[45];
                for (int k = 0; k < 45; k++) {
                    ((boolean[])slots[0])[k] = ((boolean[])data.slots[0])[k];
                }
                Node city = CityRules.getCity();
                ((Node)slots[6]).counters[0] = CityRules.isComplete(city) ? 8 : CityRules.getStat(2, city);
                for (int k = 0; k < 4; k++) {
                    ((int[])slots[10])[k] = 0;
                }
                break;
            case 171:
                CityRules.initType((short)171, 3, 0, 2, this);
                slots[2] = null;
                slots[1] = data;
                slots[0] = new Node(134);
                slots[2] = new int[10];
                CityRules.addChild(this, (Node) slots[0]);
                CityRules.initList(this);
                break;
            case 175:
                CityRules.initType((short)175, 7, 9, 2, this);
                CityRules.initSprite(this);
                slots[5] = data;
                counters[1] = 16384;
                counters[0] = 131072;
                slots[6] = new Node(176);
                if (CityRules.getRoot().flag == 0) {
                    // Marks the target's original and current positions.
                    Node view = (Node) CityRules.getCity().slots[6];
                    Node target = (Node) view.slots[5];
                    Cell pos = CityRules.getPosition(target);
                    int x = CityRules.getX(pos);
                    int y = CityRules.getY(pos);
                    CityRules.scrollTo(target.counters[3], target.counters[4], 1, true, true, false, (Viewport) view.slots[6]);
                    CityRules.scrollTo(x, y, 1, false, true, false, (Viewport) view.slots[6]);
                }
                break;
            case 193:
                CityRules.initType((short)193, 4, 0, 0, this);
                slots[3] = null;
                slots[0] = CityRules.copyNode(CityRules.getCity());
                slots[1] = data;
                slots[3] = new Node[3];
                // slots[2] is built with the city's index, and slots[3] holds three more nodes
                // with indexes 0 to 2. All of them share the same city and data.
                slots[2] = new Node(CityRules.getIndex(CityRules.getCity()), (Node) slots[0], (Node) slots[1], true);
                for (int k = 0; k < 3; k++) {
                    ((Node[])slots[3])[k] = new Node(k, (Node) slots[0], (Node) slots[1], true);
                }
                break;
        }
    }

    /**
     * An entity node.
     * @param id the entity id
     * @param data the source data
     * @param map the map node
     * @param withCellList whether the extra node is made and the state timer set up
     */
    public Node(int id, Node data, Node map, boolean withCellList) {
        CityRules.initType((short)155, 11, 0, 1, this);
        slots[10] = null;
        slots[0] = null;
        counters[0] = id;
        // With withCellList false, slots[2] stays null and the counter of the slots[6] node is never
        // set here.
        slots[2] = withCellList?new Node(42):null;
        slots[4] = map;
        slots[1] = data;
        slots[8] = new Node(15);
        slots[9] = new Node(15);
        slots[7] = new Node(15);
        slots[6] = new Node(142);
        slots[10] = new int[4];
        slots[3] = new Node(72);
        // Clears the state array.
        slots[0] = new boolean[45];
        // The loop sets every flag to false explicitly, whatever initType left behind.
        for (int k = 0; k < ((boolean[])slots[0]).length; k++) {
            ((boolean[])slots[0])[k] = false;
        }
        // Sets up the state timer.
        if (withCellList) {
            Node city = CityRules.getCity();
            ((Node)slots[6]).counters[0] = CityRules.isComplete(city) ? 8 : CityRules.getStat(2, city);
        }
        // Resets the effect slots.
        for (int k = 0; k < 4; k++) {
            ((int[])slots[10])[k] = 0;
        }
    }

    /**
     * The parent node.
     * @return the parent node
     */
    public Node getParent() {
        return (Node)slots[1];
    }

    /**
     * A node built from another node.
     * @param data the source data
     * @param duration the value passed to the set-up
     * @param type unused
     */
    public Node(Node data, int duration, int type) {
        // type is never read. This builds the same kind 162 node as the copy constructor, but passes
        // duration through instead of -1.
        CityRules.initType((short)162, 3, 0, 2, this);
        CityRules.initTimer(data, duration, this);
    }

    /**
     * A node with two switches.
     * @param parent the parent node
     * @param isActive whether it is active
     * @param isFlagged the flag value
     */
    public Node(Node parent, boolean isActive, boolean isFlagged) {
        CityRules.initType((short)23, 3, 0, 0, this);
        slots[2] = null;
        slots[0] = null;
        slots[1] = parent;
        active = (short) (isActive ? 1 : 0);
        flag = (short) (isFlagged ? 1 : 0);
        slots[2] = new Node[3];
        slots[0] = new Node[3];
    }

    /**
     * A resource list node.
     * @param resource the resource to copy
     * @param nodes the node array
     * @param value the initial value
     * @param type unused
     */
    public Node(Resource resource, Node[] nodes, int value, int type) {
        CityRules.initType((short)98, 2, 0, 2, this);
        slots[0] = null;
        slots[1] = new Resource(resource, 0);
        counters[0] = value;
        slots[0] = nodes;
    }

    /**
     * The owning node.
     * @return the node in slots[1]
     */
    public Node getOwner() {
        return (Node)slots[1];
    }

    // Advances this node by one frame according to its kind.
    public void update(int tick, int dt) {
        switch (kind) {
            case 22:
            case 78:
            case 112:
                switch ((byte) states[8]) {
                    case 0:
                    case 1:
                        if (counters[3] <= dt) {
                            states[8] = 2;
                            break;
                        }
                        counters[3] = counters[3] - dt;
                        return;
                    case 2:
                        break;
                    default:
                        return;
                }
                counters[3] = counters[3] - dt;
                while (counters[3] <= 0) {
                    CityRules.spawn(counters[0], counters[1], this);
                    counters[3] = counters[3] + counters[2];
                    if (kind != 22 || (Node) slots[6] == null || states[9] != 0) {
                        continue;
                    }
                    Node attached = (Node) slots[6];
                    CityRules.attachNode(attached);
                    CityRules.setDescriptor(true, attached);
                    states[9] = 1;
                }
                return;
            case 23:
                CityRules.prepareGroup(this);
                for (int index = 0; index < 3; index++) {
                    ((Node[]) slots[0])[index].update(tick, dt);
                }
                return;
            case 26:
            case 51:
            case 59:
            case 69:
            case 75:
            case 92:
            case 96:
            case 115:
            case 131:
            case 146:
            case 154:
            case 161:
            case 165:
            case 172:
            case 178:
            case 183:
            case 188:
                CityRules.animate(this);
                return;
            case 30:
            case 84:
            case 130:
            case 134:
                ((Node) slots[4]).update(tick, dt);
                return;
            case 49: {
                if (CityRules.isLoaded((Node) slots[6])) {
                    CityRules.updateChildren(tick, dt, this);
                }
                if (states[10] != 0) {
                    CityRules.advanceNode(dt, (Node) slots[6]);
                    CityRules.stepMover(dt, (Viewport) slots[9]);
                    Node marker = (Node) slots[7];
                    int scrollX = CityRules.getOffsetX((Viewport) slots[9]);
                    int scrollY = CityRules.getOffsetY((Viewport) slots[9]);
                    Palette board = (Palette) marker.slots[1];
                    int column = CityRules.column(board);
                    int row = CityRules.row(board);
                    int baseX = column * 8 - row * 4 - scrollX - 56;
                    int baseY = column * 2 + row * 8 - scrollY - 141;
                    Surface sprites = (Surface) marker.slots[0];
                    short[] offsetsX = (short[]) marker.slots[2];
                    short[] offsetsY = (short[]) marker.slots[3];
                    // The cell size is 1-based. The offset tables are read with row stride 8, so the
                    // cell size must be between 1 and 8.
                    int sizeIndex = CityRules.getSize(board) - 1;
                    short left = (short) (baseX + offsetsX[sizeIndex * 8 + 0] + CityRules.getTileX(2, sprites));
                    short top = (short) (baseY + offsetsY[sizeIndex * 8 + sizeIndex] + CityRules.getTileY(1, sprites));
                    short width = (short) (baseX + offsetsX[0 + sizeIndex] + CityRules.getTileX(0, sprites)
                            + sprites.frames[2] - left);
                    short height = (short) (baseY + offsetsY[0] + CityRules.getTileY(3, sprites)
                            + sprites.frames[27] - top);
                    marker.states[0] = left;
                    marker.states[1] = top;
                    marker.states[2] = width;
                    marker.active = height;
                    if (marker.states[4] != marker.states[0] || marker.states[5] != marker.states[1]
                            || marker.states[6] != marker.states[2] || marker.states[3] != marker.active) {
                        CityRules.setRect(marker.states[4], marker.states[5], marker.states[6], marker.states[3],
                                CityRules.surface);
                        CityRules.setRect(marker.states[0], marker.states[1], marker.states[2], marker.active,
                                CityRules.surface);
                        marker.states[4] = marker.states[0];
                        marker.states[5] = marker.states[1];
                        marker.states[6] = marker.states[2];
                        marker.states[3] = marker.active;
                    }
                    if (1 == ((Palette) marker.slots[1]).mode) {
                        // blink the marker every 250 time units
                        marker.counters[0] = marker.counters[0] + dt;
                        if (marker.counters[0] >= 250) {
                            marker.counters[0] = 0;
                            int blink;
                            if (marker.flag == 0) {
                                blink = 1;
                            } else {
                                blink = 0;
                            }
                            marker.flag = (short) blink;
                            CityRules.setRect(marker.states[0], marker.states[1], marker.states[2], marker.active,
                                    CityRules.surface);
                        }
                    }
                    Node label = (Node) slots[12];
                    if (label.kind != 185) {
                        CityRules.advanceTimer(dt, label);
                    } else {
                        CityRules.advanceLabel(dt, label);
                    }
                    Node cityMap = (Node) CityRules.getCity().slots[4];
                    // The city map's flag is a one-shot signal. It is cleared before invalidate runs,
                    // so invalidate runs once per signal.
                    if (cityMap.flag != 0) {
                        cityMap.flag = 0;
                        CityRules.invalidate((Node) slots[13]);
                    }
                }
                states[9] = 0;
                Node indicator = (Node) slots[11];
                boolean visible;
                if (states[7] != 0 && isReady()) {
                    visible = true;
                } else {
                    visible = false;
                }
                CityRules.setVisible(visible, indicator);
                return;
            }
            case 50: {
                Node script = (Node) ((Node) slots[10]).slots[0];
                Node root = CityRules.getRoot();
                int step = ((int[]) script.slots[0])[script.counters[0]];
                int current = step;
                if (step == 2) {
                    Node dialog = (Node) ((Node) root.slots[10]).slots[6];
                    if (script.flag == 0) {
                        dialog.load();
                        script.flag = 1;
                    }
                    if (CityRules.isLoaded(dialog)) {
                        CityRules.setVisible(true, dialog);
                        CityRules.nextStep(script);
                    }
                } else if (step == 4) {
                    Node[] saves = (Node[]) ((Node) root.slots[10]).slots[3];
                    CityRules.loadOrSave(0, saves[0]);
                    CityRules.loadOrSave(0, saves[1]);
                    Node first = saves[0];
                    Node second = saves[1];
                    if (second.counters[1] > first.counters[1]) {
                        CityRules.copyResource((Resource) first.slots[1], (Resource) second.slots[1]);
                        saves[0] = second;
                        saves[1] = null;
                    } else {
                        CityRules.copyResource((Resource) second.slots[1], (Resource) first.slots[1]);
                        saves[1] = null;
                    }
                    for (int part = 3; part < 6; part++) {
                        Node save = saves[0];
                        Node menus = CityRules.getRoot();
                        switch (part) {
                            case 3: {
                                Node target = (Node) ((Node) menus.slots[10]).slots[2];
                                Node section = CityRules.section(3, save);
                                if (CityRules.hasData(section)) {
                                    boolean enabled;
                                    if (CityRules.readShort(section) == 1) {
                                        enabled = true;
                                    } else {
                                        enabled = false;
                                    }
                                    CityRules.readShort(section);
                                    CityRules.readShort(section);
                                    CityRules.readShort(section);
                                    CityRules.readShort(section);
                                    CityRules.readShort(section);
                                    CityRules.readShort(section);
                                    int setting = CityRules.readInt(section);
                                    int option = CityRules.readInt(section);
                                    CityRules.readState(section, target);
                                    CityRules.setChecked(enabled,
                                            (Node) ((Node) CityRules.getRoot().slots[10]).slots[9]);
                                    CityRules.applyLanguage((short) setting);
                                    CityRules.applyVolume((short) option);
                                }
                                break;
                            }
                            case 4: {
                                Node target = (Node) ((Node) menus.slots[10]).slots[16];
                                CityRules.readState(CityRules.section(4, save), target);
                                break;
                            }
                            case 5: {
                                Node target = (Node) ((Node) menus.slots[10]).slots[5];
                                CityRules.readState(CityRules.section(5, save), target);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    current = CityRules.nextStep(script);
                }
                if (current == 5) {
                    short mode;
                    if ((mode = ((Node) ((Node) root.slots[10]).slots[8]).active) == 2) {
                        mode = CityRules.defaultLanguage();
                    }
                    if (mode != 2 && mode != 1 && mode != CityRules.getCurrentValue()) {
                        CityRules.applyLanguage(mode);
                    }
                    current = CityRules.nextStep(script);
                }
                if (current == 6) {
                    Node page = (Node) ((Node) root.slots[10]).slots[13];
                    if (script.flag == 0) {
                        page.load();
                        script.flag = 1;
                    }
                    if (CityRules.isLoaded(page)) {
                        page.execute();
                        current = CityRules.nextStep(script);
                    }
                }
                if (current == 7) {
                    CityRules.post(-55, (Action) ((Node) root.slots[10]).slots[11]);
                    current = CityRules.nextStep(script);
                }
                if (current == 8) {
                    CityRules.remove(this);
                    ((Node) slots[10]).slots[0] = null;
                }
                return;
            }
            case 58:
            case 64:
            case 85:
            case 144:
            case 153:
            case 184: {
                Node parent = getParent();
                if (parent != null) {
                    short[] size = CityRules.makePair(CityRules.getRectWidth(parent), CityRules.getHeight(parent));
                    CityRules.setStateValues(size[0], size[1], this);
                }
                short currentKind = kind;
                if (currentKind != 153) {
                    if (currentKind != 58) {
                        if (currentKind != 64) {
                            if (currentKind != 85) {
                                short[] bounds = CityRules.getBounds(this);
                                short width = bounds[2];
                                short height = bounds[3];
                                states[12] = (short) (width - 4);
                                states[13] = (short) (width - 8);
                                states[5] = (short) (height - 4);
                                states[6] = (short) (width - 4);
                                states[8] = (short) (height - 4);
                                states[7] = (short) (width - 8);
                                states[9] = (short) (states[5] - 4);
                                states[10] = (short) (width - 4);
                                states[11] = (short) (states[8] - 4);
                                return;
                            }
                            short width = CityRules.getBounds(this)[2];
                            states[6] = (short) (width - 1);
                            states[5] = (short) (width - 1 + 1);
                            return;
                        }
                        short[] bounds = CityRules.getBounds(this);
                        short width = bounds[2];
                        short height = bounds[3];
                        states[7] = (short) (width - 4 - 4);
                        states[6] = (short) (height - 9 - 9);
                        states[8] = (short) (4 + states[7]);
                        states[5] = (short) (9 + states[6]);
                        return;
                    }
                    short[] bounds = CityRules.getBounds(this);
                    short width = bounds[2];
                    short height = bounds[3];
                    states[12] = (short) (width - 10);
                    states[13] = (short) (width - 20);
                    states[5] = (short) (height - 48);
                    states[6] = (short) (width - 10);
                    states[7] = (short) (width - 20);
                    states[8] = (short) (height - 48);
                    short firstBottom = (short) (states[5] - 8);
                    states[9] = firstBottom;
                    states[10] = (short) (width - 10);
                    short secondBottom = (short) (states[8] - 8);
                    states[11] = secondBottom;
                    return;
                }
                short right = (short) (CityRules.getBounds(this)[2] - 8);
                states[6] = right;
                short left = (short) (states[6] - 9);
                states[5] = left;
                return;
            }
            case 79: {
                if (((Node) slots[14]).advance(tick, dt)) {
                    return;
                }
                Node cursor = (Node) slots[13];
                if (CityRules.updateBoard(dt, CityRules.boardOf((Node) ((Node) slots[8]).slots[4]))) {
                    CityRules.setEnabled(false, cursor);
                }
                if (active != 0 || cursor.states[7] != 0) {
                    Palette board = CityRules.boardOf(cursor);
                    int column = CityRules.column(board);
                    int row = CityRules.row(board);
                    Node cells = CityRules.cellMap(CityRules.getCity());
                    Cell cell;
                    if (CityRules.hasCell(column, row, cells)) {
                        cell = CityRules.findItem(column, row, cells);
                    } else {
                        cell = null;
                    }
                    Cell selected = cell;
                    if (cell != (Cell) slots[9]) {
                        if (cell != null) {
                            Resource text = CityRules.resourceFor((Node) slots[12], cell.type);
                            int style;
                            if (CityRules.isAvailable(cell)) {
                                style = 0;
                            } else if (CityRules.isOwned(cell)) {
                                style = 1;
                            } else {
                                style = 2;
                            }
                            Resource info = new Resource(((Resource[]) slots[10])[style], 0);
                            short level = selected.level;
                            int code = CityRules.offsetFor(selected.type, selected.variant);
                            CityRules.appendNumber(info, (byte) 37, level);
                            CityRules.appendNumber(info, (byte) 37, code);
                            CityRules.showTip(text, info, cursor);
                        } else {
                            CityRules.showTip((Resource) null, (Resource) null, cursor);
                        }
                        slots[9] = selected;
                    }
                    if (CityRules.isBlocked(board)) {
                        CityRules.setIcon(33, this);
                    } else {
                        CityRules.setIcon(24, this);
                    }
                    active = 0;
                }
                CityRules.animate(this);
                return;
            }
            case 87: {
                Node root = CityRules.getRoot();
                Node dialog = (Node) ((Node) root.slots[10]).slots[6];
                if ((Node) slots[3] != null) {
                    Node closing = (Node) slots[3];
                    Node remaining = closing;
                    if (CityRules.stateOf(closing) == 5) {
                        closing.releaseSlots();
                        CityRules.setState(6, closing);
                    }
                    if (CityRules.stateOf(closing) == 6 && CityRules.isDone(closing) && !CityRules.isVisible(dialog)) {
                        CityRules.setVisible(true, dialog);
                        CityRules.setState(2, closing);
                    } else if (CityRules.stateOf(closing) == 2 && CityRules.transitionDone(1, closing)) {
                        Node old = (Node) slots[3];
                        CityRules.attachScreen(null, old);
                        old.dispose();
                        CityRules.setState(0, old);
                        old.slots[1] = null;
                        slots[3] = null;
                        remaining = null;
                    }
                    if (remaining == null && (Node) slots[2] != null) {
                        slots[1] = (Node) slots[2];
                        slots[2] = null;
                    }
                }
                if (isActive()) {
                    int closingPending;
                    if ((Node) slots[3] != null) {
                        closingPending = 1;
                    } else {
                        closingPending = 0;
                    }
                    if (closingPending == 0) {
                        Node opening = (Node) slots[1];
                        if (CityRules.stateOf(opening) == 0) {
                            Node lockNode = (Node) ((Node) root.slots[10]).slots[4];
                            boolean wasLocked = CityRules.setLocked(true, lockNode);
                            int changed = 0;
                            short mode = CityRules.getCurrentValue();
                            if (((Node) slots[5]).counters[0] != mode) {
                                changed = 1;
                                ((Node) slots[5]).counters[0] = mode;
                            }
                            if (changed > 0) {
                                CityRules.clearSlots((Node) slots[5]);
                                Node header = (Node) slots[5];
                                Indicator[] panels = (Indicator[]) ((Node) CityRules.getRoot().slots[10]).slots[12];
                                for (int index = 0; index < 7; index++) {
                                    if (panels[index] != null) {
                                        panels[index].dispose();
                                    }
                                }
                                CityRules.releaseButtons((Node[]) header.slots[0], 8, header);
                            }
                            Node[] buttons = (Node[]) ((Node) slots[5]).slots[0];
                            if (buttons[0] == null) {
                                buttons[0] = CityRules.lookupSlot(-2139586394);
                                buttons[1] = CityRules.lookupSlot(7307487);
                                Indicator[] panels = (Indicator[]) ((Node) CityRules.getRoot().slots[10]).slots[12];
                                for (int index = 0; index < 7; index++) {
                                    if (panels[index] != null) {
                                        panels[index].load();
                                    }
                                }
                            }
                            if (CityRules.hasMask(4, opening)) {
                                CityRules.clearSlots((Node) slots[5]);
                            } else {
                                Node[] extras = (Node[]) ((Node) slots[5]).slots[1];
                                if (extras[0] == null) {
                                    extras[0] = CityRules.lookupSlot(65538);
                                    extras[1] = CityRules.lookupSlot(-2139258712);
                                    Node next = CityRules.lookupSlot(196614);
                                    CityRules.bindNext(next, (Node) ((Node) CityRules.getRoot().slots[10]).slots[9]);
                                    extras[2] = next;
                                    Node previous = CityRules.lookupSlot(131076);
                                    CityRules.bindPrevious(previous,
                                            (Node) ((Node) CityRules.getRoot().slots[10]).slots[9]);
                                    extras[3] = previous;
                                }
                            }
                            CityRules.setPage(0, opening);
                            Node modeNode = (Node) ((Node) CityRules.getRoot().slots[10]).slots[7];
                            if (CityRules.hasMask(4, opening)) {
                                CityRules.setMode(1, modeNode);
                            } else if (CityRules.hasMask(1, opening)) {
                                CityRules.setMode(3, modeNode);
                            } else {
                                CityRules.setMode(2, modeNode);
                            }
                            opening.load();
                            CityRules.setState(1, opening);
                            CityRules.setLocked(wasLocked, lockNode);
                        }
                        if (CityRules.stateOf(opening) == 1 && CityRules.isLoaded(opening)) {
                            CityRules.setState(2, opening);
                        }
                        if (CityRules.stateOf(opening) == 2 && CityRules.transitionDone(0, opening)) {
                            CityRules.setState(3, opening);
                        } else if (CityRules.stateOf(opening) == 3) {
                            if (opening.getOwner() == null) {
                                opening.createOwner();
                                Node owner = opening.getOwner();
                                CityRules.setOwner(opening, owner);
                                CityRules.setRect(CityRules.getX(root), CityRules.getY(root),
                                        CityRules.getRectWidth(root), CityRules.getHeight(root), owner);
                                CityRules.fetchParts(opening);
                            }
                            CityRules.attachScreen(CityRules.getRoot(), opening);
                            opening.execute();
                            Indicator[] panels = (Indicator[]) ((Node) CityRules.getRoot().slots[10]).slots[12];
                            for (int index = 0; index < 7; index++) {
                                if (panels[index] != null) {
                                    panels[index].execute();
                                }
                            }
                            CityRules.setVisible(false, dialog);
                            CityRules.setState(4, opening);
                            CityRules.focus(opening);
                        } else if (CityRules.stateOf(opening) == 4 && CityRules.isOpened(opening)) {
                            root.counters[1] = 0;
                            slots[0] = opening;
                            slots[1] = null;
                            CityRules.setState(5, opening);
                            if ((Node) slots[2] != null) {
                                CityRules.transfer((Node) slots[2], opening, this);
                                slots[2] = null;
                            } else {
                                switch (opening.kind) {
                                    case 26:
                                    case 154:
                                        CityRules.restart(opening);
                                        CityRules.setVisible(true, (Node) opening.slots[12]);
                                        break;
                                    case 69:
                                    case 75:
                                    case 161:
                                    case 165:
                                    case 183:
                                        CityRules.rebuild(opening);
                                        CityRules.reload((Node) opening.slots[8]);
                                        break;
                                    case 79:
                                    case 124:
                                        CityRules.reload((Node) opening.slots[1]);
                                        break;
                                    case 91:
                                    case 94:
                                    case 105:
                                    case 116:
                                    case 174:
                                        CityRules.reload((Node) opening.slots[1]);
                                        break;
                                    case 96:
                                        CityRules.rebuild(opening);
                                        break;
                                    case 131:
                                        CityRules.restart(opening);
                                        if (((Node) opening.slots[12]).counters[1] <= 0) {
                                            CityRules.reload((Node) opening.slots[13]);
                                        }
                                        opening.states[0] = 1;
                                        break;
                                    case 146:
                                        CityRules.restart(opening);
                                        CityRules.resetScroll(opening);
                                        CityRules.clearSelection((Node) ((Node) opening.slots[10]).slots[1]);
                                        break;
                                    case 158:
                                        CityRules.reload((Node) opening.slots[1]);
                                        opening.states[0] = 1;
                                        break;
                                    case 188:
                                        if (opening.states[0] == 0 && opening.states[3] == 0) {
                                            CityRules.restart(opening);
                                        }
                                        CityRules.restore(opening.counters[7], opening);
                                        break;
                                    default:
                                        CityRules.restart(opening);
                                        break;
                                }
                            }
                        }
                    }
                }
                if (!CityRules.isFlagFive(this)) {
                    CityRules.remove((Node) slots[4]);
                }
                return;
            }
            case 91:
            case 94:
            case 105:
                counters[7] = counters[7] + dt;
                if (counters[7] > counters[6]) {
                    CityRules.remove((Node) slots[1]);
                    sendEvent(-56);
                }
                return;
            case 99:
                CityRules.updateChildren(tick, dt, this);
                return;
            case 108:
                if (CityRules.isLoaded(this)) {
                    if ((byte) active == 0) {
                        Node city = CityRules.getCity();
                        if ((Node) slots[0] != null) {
                            Node session = CityRules.getSession();
                            if ((Node) session.slots[1] != null
                                    && (Node) session.slots[1] == CityRules.getStats(CityRules.getCity())) {
                                ((Node) slots[6]).active = 1;
                                slots[0] = null;
                            } else {
                                ((Node) slots[0]).dispose();
                                slots[0] = null;
                            }
                        }
                        Node stats = new Node(CityRules.levelOf(city), 187);
                        slots[0] = stats;
                        if ((Node) slots[4] != null) {
                            Node session = CityRules.getSession();
                            if ((Node) session.slots[5] != null
                                    && (Node) session.slots[5] == (Node) CityRules.getCity().slots[4]) {
                                ((Node) slots[6]).active = 1;
                                slots[4] = null;
                            } else {
                                ((Node) slots[4]).dispose();
                                slots[4] = null;
                            }
                        }
                        // The map of the chosen site.
                        Node map = new Node(CityRules.getValue(1, city), 71);
                        slots[4] = map;
                        load();
                        active = 1;
                        return;
                    }
                    if (1 == (byte) active) {
                        CityRules.fetchParts((Node) slots[0]);
                        if ((Node) slots[1] != null) {
                            ((Node) slots[1]).dispose();
                        }
                        slots[1] = null;
                        Node view = new Node((Node) slots[4], 193);
                        slots[1] = view;
                        if ((Node) slots[3] != null) {
                            ((Node) slots[3]).dispose();
                        }
                        slots[3] = null;
                        Node task = new Node(129);
                        slots[3] = task;
                        Node lastSave = CityRules.entryAt(5, (Node[]) ((Node) CityRules.getRoot().slots[10]).slots[3]);
                        if (CityRules.hasData(lastSave) && (flag != 0 || CityRules.isUnlocked((Node) slots[5]))) {
                            CityRules.readState(lastSave, (Node) slots[3]);
                        }
                        Node viewNode = (Node) slots[1];
                        Node firstSave = CityRules.entryAt(1, (Node[]) ((Node) CityRules.getRoot().slots[10]).slots[3]);
                        if (CityRules.hasData(firstSave)) {
                            for (int index = 0; index < 3; index++) {
                                CityRules.readState(firstSave, false, ((Node[]) viewNode.slots[3])[index]);
                            }
                        }
                        // flag set applies save 0 to the current detail node. Otherwise a fresh
                        // detail node is built for the city's level.
                        if (flag != 0) {
                            Node current = (Node) slots[1];
                            CityRules.readState(
                                    CityRules.entryAt(0, (Node[]) ((Node) CityRules.getRoot().slots[10]).slots[3]), true,
                                    (Node) current.slots[2]);
                        } else {
                            CityRules.setHighlighted(false, (Node) slots[6]);
                            Node current = (Node) slots[1];
                            current.slots[2] = null;
                            Node detail = new Node(((Node[]) current.slots[3])[CityRules.levelOf(CityRules.getCity())],
                                    155);
                            current.slots[2] = detail;
                            CityRules.populate((Node) slots[1]);
                        }
                        CityRules.arrange((Node) slots[1]);
                        CityRules.fetchParts((Node) slots[4]);
                        Node target = (Node) slots[1];
                        Node cellList = CityRules.cellList();
                        int count = CityRules.countOf(cellList);
                        for (int index = 0; index < count; index++) {
                            Cell cell = ((Cell[]) cellList.slots[1])[index];
                            // A target of kind 42 takes cells through addToBucket, and any other
                            // kind through addToDrawList.
                            if (target.kind != 42) {
                                CityRules.addToDrawList(cell, target);
                            } else {
                                CityRules.addToBucket(cell, target);
                            }
                        }
                        load();
                        active = 2;
                        return;
                    }
                    if (2 == (byte) active) {
                        CityRules.fetchParts((Node) slots[3]);
                        CityRules.fetchParts((Node) slots[1]);
                        ((Node) slots[1]).execute();
                        Palette board = CityRules.boardOf((Node) slots[4]);
                        Node anchor = board.anchor;
                        CityRules.placeAt(anchor.counters[3], anchor.counters[4], board);
                        Node progress = (Node) slots[5];
                        int record;
                        if (flag == 0 && !CityRules.isUnlocked((Node) slots[5])) {
                            record = 1;
                        } else {
                            record = 0;
                        }
                        if ((Node) progress.slots[2] != null && record != 0) {
                            ((boolean[]) progress.slots[0])[CityRules.indexOf(progress)] = false;
                            Node scores = (Node) ((Node) CityRules.getRoot().slots[10]).slots[5];
                            int value = CityRules.getValue(6, (Node) progress.slots[2]);
                            Node scoreLabel = (Node) scores.slots[3];
                            int clamped = value;
                            if (99999 < value) {
                                clamped = 99999;
                            }
                            int shown = clamped;
                            if (clamped < 0) {
                                shown = 0;
                            }
                            scoreLabel.counters[0] = shown;
                        }
                        if (flag != 0 && !CityRules.isChecked((Node) slots[6])) {
                            CityRules.centerOn(CityRules.boardOf((Node) ((Node) slots[1]).slots[1]));
                        }
                        flag = 0;
                        ((Node) slots[3]).execute();
                        active = 3;
                        CityRules.remove((Node) slots[2]);
                        Node root = CityRules.getRoot();
                        CityRules.setVisible(false, (Node) ((Node) root.slots[10]).slots[6]);
                        CityRules.post(-54, (Action) ((Node) root.slots[10]).slots[11]);
                    }
                }
                return;
            case 113:
                counters[0] = counters[0] + dt;
                if (counters[0] >= 3000) {
                    CityRules.expire(this);
                }
                return;
            case 116:
            case 124:
            case 174:
                CityRules.animate(this);
                return;
            case 122:
                if (CityRules.isLoaded((Node) slots[0])) {
                    int day = CityRules.getAmount(CityRules.getTask(CityRules.getCity()));
                    if (day != counters[0]) {
                        Node dayLabel = (Node) ((Node) slots[0]).slots[9];
                        CityRules.setText(CityRules.formatMoney(day), dayLabel);
                        counters[0] = day;
                    }
                    Node status = CityRules.getTask(CityRules.getCity());
                    int month = status.counters[2] % 12;
                    int year = status.counters[1];
                    if (month != counters[2]) {
                        CityRules.setMonth(month, (Node) slots[0]);
                        counters[2] = month;
                    }
                    if (year != counters[1]) {
                        CityRules.setYear(year, (Node) slots[0]);
                        counters[1] = year;
                    }
                }
                return;
            case 132:
                // shake that fades out while counters[11] runs down
                if (counters[11] > 0) {
                    counters[11] = counters[11] - dt;
                    if (counters[11] > 0) {
                        CityRules.setOffset((short) (CityRules.randomRange((short) -8, (short) 8) * counters[11] / 1500),
                                (short) (CityRules.randomRange((short) -8, (short) 8) * counters[11] / 1500), (Node) slots[23]);
                        CityRules.setOffset((short) (CityRules.randomRange((short) -16, (short) 0) * counters[11] / 1500),
                                (short) (CityRules.randomRange((short) -16, (short) 0) * counters[11] / 1500), (Node) slots[22]);
                    } else {
                        CityRules.settle(this);
                    }
                    ((Node) slots[4]).refresh();
                }
                return;
            case 143:
                CityRules.updateChildren(tick, dt, this);
                if (states[8] == 0) {
                    counters[0] = counters[0] - dt;
                    if (counters[0] <= 0) {
                        CityRules.timeout(this);
                    }
                }
                states[7] = 0;
                if (CityRules.updateBoard(dt, (Palette) slots[13])) {
                    CityRules.setEnabled(false, this);
                    states[7] = 1;
                }
                if (CityRules.stepMover(dt, (Viewport) slots[11])) {
                    CityRules.setEnabled(false, this);
                    CityRules.invalidate(this);
                }
                return;
            case 147:
                states[8] = 0;
                return;
            case 158: {
                int step = dt;
                if (states[0] == 0) {
                    return;
                }
                if (dt > 500) {
                    step = 500;
                }
                if (counters[6] > 0) {
                    counters[6] = counters[6] - step;
                    if (counters[6] <= 0) {
                        CityRules.onTimeUp(this);
                    }
                }
                if ((Command) slots[12] != null && ((Command) slots[12]).advance(tick, step)) {
                    CityRules.setPaused(true, this);
                    return;
                }
                if (((Node) slots[17]).advance(tick, step)) {
                    CityRules.setPaused(true, this);
                    CityRules.hide((Node) slots[8]);
                    return;
                }
                ((Node) slots[8]).update(tick, step);
                Node status = CityRules.getTask(CityRules.getCity());
                Item place = CityRules.getItem(CityRules.getTask(CityRules.getCity()));
                int busy;
                if ((byte) status.states[0] != -1) {
                    busy = 1;
                } else {
                    busy = 0;
                }
                if (busy == 0) {
                    byte placeKind = place.kind;
                    int ready;
                    if (placeKind != 19 && placeKind != 20 && placeKind != 28) {
                        if (placeKind != 13 && placeKind != 10 && placeKind != 0) {
                            ready = 1;
                        } else if (CityRules.isValid(CityRules.getTaskBlock())) {
                            ready = 1;
                        } else {
                            ready = 0;
                        }
                    } else if (CityRules.isValid(CityRules.getActivePalette())) {
                        ready = 1;
                    } else {
                        ready = 0;
                    }
                    if (ready != 0) {
                        if (CityRules.isMoving(status)) {
                            CityRules.stop(true, (Node) slots[8]);
                        }
                        byte statusType = CityRules.mapFaceIndex((Item) status.slots[3]);
                        if (statusType != 2 && statusType != 8 && statusType != 25) {
                            if (CityRules.isEvent(status)) {
                                Command command = null;
                                switch (CityRules.mapFaceIndex(CityRules.getItem(CityRules.getTask(CityRules.getCity())))) {
                                    case 3:
                                        command = new Command(this, 7);
                                        break;
                                    case 4:
                                    case 7:
                                    case 18:
                                    case 20:
                                    case 21:
                                    case 22:
                                    case 23:
                                    case 24:
                                    case 27:
                                    case 28:
                                        command = new Command(this, 9);
                                        break;
                                    case 9:
                                        command = new Command(this, 8);
                                        break;
                                    case 10:
                                    case 11:
                                    case 12:
                                    case 13:
                                    case 14:
                                    case 15:
                                    case 16:
                                    case 17:
                                        command = new Command(this, 1);
                                        break;
                                    case 26:
                                        command = new Command(this, 4);
                                        break;
                                    default:
                                        break;
                                }
                                slots[14] = command;
                                CityRules.start((Command) slots[14], this);
                            } else if (CityRules.mapFaceIndex(place) == 5) {
                                CityRules.setStyle((byte) 3, (Node) ((Node) slots[9]).slots[6]);
                                CityRules.openDialog((byte) 1, null, this);
                            } else if (CityRules.mapFaceIndex(place) == 19) {
                                CityRules.setStyle((byte) 4, (Node) ((Node) slots[9]).slots[6]);
                                CityRules.openDialog((byte) 2, null, this);
                            }
                        } else {
                            CityRules.setFlags(false, true, true, this);
                        }
                        CityRules.markHandled(this);
                    }
                }
                Node hud = (Node) slots[9];
                Node current = CityRules.getTask(CityRules.getCity());
                if (CityRules.isEvent(current)) {
                    CityRules.setCollapsed(CityRules.boardOf((Node) hud.slots[4]));
                } else if ((((Node) slots[17]).counters[0] <= 0 || CityRules.isFinished(current))
                        && !CityRules.checkStage((byte) states[1], this)) {
                    if (CityRules.isFinished(current)) {
                        ((Node) slots[8]).updateRating();
                        CityRules.setShown(false, (Node) hud.slots[3]);
                    }
                    CityRules.setPaused(false, this);
                    Node player = (Node) slots[8];
                    if (player.kind != 171) {
                        CityRules.play(player);
                    } else {
                        CityRules.replay(player);
                    }
                }
                byte previousType = CityRules.mapFaceIndex(CityRules.getItem(current));
                if (CityRules.tick(step, (Node) hud.slots[3])) {
                    ((Node) slots[8]).updateRating();
                }
                if (CityRules.mapFaceIndex(CityRules.getItem(current)) != previousType) {
                    Node title = (Node) slots[10];
                    CityRules.setLabel(CityRules.titleOf(this), title);
                    CityRules.refreshTitle(this);
                }
                if (CityRules.updateBoard(step, CityRules.boardOf((Node) hud.slots[4]))) {
                    CityRules.setFlags(false, false, false, this);
                }
                if (CityRules.mapFaceIndex(CityRules.getItem(current)) == 1) {
                    byte cellState;
                    if (CityRules.getItem(current).kind != 5) {
                        cellState = 2;
                    } else {
                        Palette selection = CityRules.getActivePalette();
                        if (selection.column != -1 && selection.row != -1) {
                            Node cells = CityRules.cellMap(CityRules.getCity());
                            cellState = CityRules.getLevel(CityRules.findItem(selection.column, selection.row, cells));
                        } else {
                            cellState = 2;
                        }
                    }
                    if (active == 0 && cellState != 2) {
                        int hint;
                        if (cellState == 0) {
                            hint = 5;
                        } else {
                            hint = 4;
                        }
                        CityRules.showHint(hint, this);
                        active = 1;
                    }
                } else {
                    active = 0;
                }
                CityRules.animate(this);
                return;
            }
            case 162: {
                Node animation = (Node) slots[2];
                animation.update(0, dt);
                if (-1 != counters[1]) {
                    if (CityRules.currentFrame(animation) >= 0 || animation.counters[2] > 0) {
                        int stopped;
                        if (CityRules.currentFrame(animation) < 0) {
                            stopped = 1;
                        } else {
                            stopped = 0;
                        }
                        if (stopped != 0 || animation.counters[2] < counters[1]) {
                            return;
                        }
                    }
                    CityRules.complete(this);
                    if ((Node) slots[0] != null) {
                        ((Node) slots[0]).handleMessage(null, 1, counters[0]);
                    }
                }
                return;
            }
            case 164: {
                Node city = CityRules.getCity();
                short generated = active;
                Node stats = (Node) slots[1];
                Node map = (Node) slots[5];
                Node cells = (Node) slots[7];
                Node view = (Node) slots[4];
                Node overlay = (Node) slots[2];
                switch ((byte) states[1]) {
                    case 1:
                        if (generated != 0) {
                            int level = CityRules.randomRange((short) 0, (short) 2);
                            Node newStats = new Node(level, 187);
                            slots[1] = newStats;
                            Node newMap = new Node(level, 71);
                            slots[5] = newMap;
                            Node newCells = new Node(level, (Node) slots[1], (Node) slots[5], false);
                            slots[7] = newCells;
                        } else {
                            Node currentStats = CityRules.getStats(CityRules.getCity());
                            slots[1] = currentStats;
                            slots[5] = (Node) city.slots[4];
                            Node currentCells = CityRules.cellMap(CityRules.getCity());
                            slots[7] = currentCells;
                        }
                        states[1] = 2;
                        return;
                    case 2:
                        if (generated != 0) {
                            stats.load();
                            cells.load();
                            map.load();
                        }
                        CityRules.attachMap(cells, overlay);
                        CityRules.setTiles(CityRules.tilesOf((Node) slots[7]), view);
                        states[1] = 3;
                        return;
                    case 3:
                        if (CityRules.isLoaded(map) && CityRules.isLoaded(cells) && CityRules.isLoaded(view)
                                && CityRules.isLoaded(overlay) && CityRules.isLoaded(stats)) {
                            if (generated != 0) {
                                CityRules.fetchParts(stats);
                                CityRules.fetchParts(cells);
                                cells.execute();
                                CityRules.bind((Node) slots[7], map);
                                int limit = CityRules.limitFor(CityRules.levelOf(stats));
                                // turn marked map tiles below the level limit into cells
                                for (int y = 83; y >= 19; y--) {
                                    for (int x = 107; x >= 33; x--) {
                                        short tile = CityRules.getCell(x, y, map);
                                        if ((tile & 0xff00) == 30976) {
                                            byte code = (byte) (tile & 0xff);
                                            if (code < limit) {
                                                Cell cell = CityRules.createEntry(code, x, y, false, cells);
                                                CityRules.addCellTo(cell, map);
                                                CityRules.setTile(x, y, CityRules.tileOf(cell), cells);
                                            }
                                        }
                                    }
                                }
                            } else {
                                Palette board = CityRules.getActivePalette();
                                int column = CityRules.column(board);
                                counters[1] = column;
                                int row = CityRules.row(board);
                                counters[2] = row;
                            }
                            Palette board = CityRules.boardOf(map);
                            int half = CityRules.getSize(board) >> 1;
                            Node anchor = board.anchor;
                            board.targetX = CityRules.centerX(anchor) + half;
                            board.targetY = CityRules.centerY(anchor) + half;
                            board.path = null;
                            board.mode = 0;
                            CityRules.bind(stats, overlay);
                            CityRules.fetchParts(view);
                            Palette mapBoard = CityRules.boardOf(map);
                            Viewport viewport = (Viewport) slots[6];
                            CityRules.scrollTo(CityRules.column(mapBoard), CityRules.row(mapBoard), 1, true, true,
                                    false, viewport);
                            states[1] = 4;
                            return;
                        }
                        break;
                    case 4:
                        CityRules.remove((Node) slots[3]);
                        break;
                    default:
                        break;
                }
                return;
            }
            case 171:
                if (!CityRules.isPaused(this)) {
                    counters[1] = counters[1] - dt;
                    if (counters[1] <= 0) {
                        CityRules.stop(true, this);
                    }
                }
                return;
            case 175:
                if (CityRules.isTracking(this, (Node) slots[6])) {
                    Node cityView = (Node) CityRules.getCity().slots[6];
                    int scrolling;
                    if (CityRules.stepMover(dt, (Viewport) cityView.slots[6])) {
                        scrolling = 1;
                    } else {
                        cityView.flag = 1;
                        scrolling = 0;
                    }
                    if (scrolling != 0) {
                        int startValue = counters[1];
                        int endValue = counters[0];
                        Viewport viewport = (Viewport) CityRules.getSession().slots[6];
                        int span = viewport.limit - viewport.origin;
                        int distance;
                        if (span < 0) {
                            distance = -span;
                        } else {
                            distance = span;
                        }
                        int total = distance;
                        int empty;
                        if (distance == 0) {
                            empty = 1;
                        } else {
                            empty = 0;
                        }
                        // scroll progress as a 16.16 fixed-point ratio
                        int ratio;
                        if (empty == 0) {
                            int travelled = viewport.position - viewport.origin;
                            if (travelled < 0) {
                                travelled = -travelled;
                            }
                            ratio = (int) (((long) travelled << 16) / total);
                        } else {
                            ratio = 0;
                        }
                        CityRules.setSpeed((int) ((long) (65536 - ratio) * startValue >> 16)
                                + (int) ((long) endValue * ratio >> 16), (Node) slots[6]);
                        CityRules.invalidate(this);
                    } else {
                        CityRules.remove((Node) slots[6]);
                        CityRules.detach(this, (Node) slots[6]);
                        CityRules.activate((Node) slots[5]);
                    }
                }
                states[8] = 0;
                return;
            case 176: {
                int step = dt;
                if (!CityRules.isFrozen(this)) {
                    int normalSpeed;
                    if (counters[1] == 65536) {
                        normalSpeed = 1;
                    } else {
                        normalSpeed = 0;
                    }
                    if (normalSpeed == 0) {
                        // scale the step by counters[1] (16.16), keeping the fraction in counters[0]
                        // Scales dt by the 16.16 speed in counters[1] and adds the fraction
                        // carried from the last frame. The whole units become step and the new
                        // remainder goes back into counters[0], so slow speeds still add up over
                        // frames. For example, dt=3 at speed 0x8000 (0.5) gives 98304, which is a
                        // step of 1 with 32768 (half a unit) carried.
                        int scaled = (int) ((long) (dt << 16) * counters[1] >> 16) + counters[0];
                        counters[0] = scaled - ((step = scaled >> 16) << 16);
                    }
                    counters[2] = counters[2] + step;
                    int elapsed = counters[2];
                    int size = ((Vector) slots[0]).size();
                    for (int index = 0; index < ((Vector) slots[0]).size(); index++) {
                        Node child = (Node) ((Vector) slots[0]).elementAt(index);
                        if (child != null) {
                            if (index >= size) {
                                step = 0;
                            }
                            child.update(elapsed, step);
                        }
                    }
                }
                if (flag != 0) {
                    Vector children = (Vector) slots[0];
                    while (true) {
                        int hole = children.indexOf(null);
                        if (hole == -1) {
                            break;
                        }
                        children.setElementAt((Node) children.elementAt(children.size() - 1), hole);
                        children.removeElementAt(children.size() - 1);
                    }
                    flag = 0;
                    return;
                }
                return;
            }
            case 186: {
                if ((Node) slots[0] == null) {
                    return;
                }
                short[] track = (short[]) slots[2];
                int[] values = (int[]) slots[1];
                int time = tick;
                short channels = track[1];
                short length = track[5];
                int[] buffer = CityRules.counters;
                if (length != 0) {
                    int wrapped = tick % length;
                    if (wrapped < 0) {
                        wrapped += length;
                    }
                    time = wrapped;
                }
                int key = CityRules.findIndex(time, track);
                CityRules.readRow(key, buffer, 0, track);
                if (track[4] == 1) {
                    // interpolate linearly between this key frame and the next one
                    CityRules.readRow(key + 1, buffer, 4, track);
                    int frame = CityRules.wrapIndex(key, track);
                    int nextFrame = CityRules.wrapIndex(key + 1, track);
                    short startTime = track[7 + frame];
                    int endTime = track[7 + nextFrame];
                    if (frame > nextFrame) {
                        if (time < endTime) {
                            time += length;
                        }
                        endTime += length;
                    }
                    int span = endTime - startTime;
                    if (span != 0) {
                        int half = span >> 1;
                        int rounding = half;
                        if (half < 0) {
                            rounding = -half;
                        }
                        for (int channel = 0; channel < channels; channel++) {
                            int weighted = (endTime - time) * buffer[channel] + (time - startTime) * buffer[4 + channel];
                            int offset;
                            if (weighted < 0) {
                                offset = -rounding + 1;
                            } else {
                                offset = rounding;
                            }
                            buffer[channel] = (weighted + offset) / span;
                        }
                    }
                }
                for (int channel = 0; channel < channels; channel++) {
                    values[channel] = buffer[channel];
                }
                if ((Node) slots[0] == null) {
                    return;
                }
                if ((byte) states[0] == 0) {
                    CityRules.applyTrack(counters[0], false, this, (Node) slots[0]);
                    states[0] = 1;
                }
                int changed;
                if ((byte) active != 0) {
                    int index = 0;
                    while (true) {
                        if (index >= 4) {
                            changed = 0;
                            break;
                        }
                        if (((int[]) slots[1])[8 + index] != ((int[]) slots[1])[index]) {
                            changed = 1;
                            break;
                        }
                        index++;
                    }
                } else {
                    changed = 1;
                }
                if (changed != 0) {
                    CityRules.applyTrack(counters[0], true, this, (Node) slots[0]);
                    for (int index = 0; index < 4; index++) {
                        ((int[]) slots[1])[8 + index] = ((int[]) slots[1])[0 + index];
                    }
                    active = 1;
                }
                return;
            }
            default:
                return;
        }
    }
}
