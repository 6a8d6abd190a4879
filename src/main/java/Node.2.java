import java.util.Vector;

/**
 * One constructor builds every kind of node, with a switch on the requested type code that sets up
 * the slots, states and counters each kind needs.
 */
public class Node {

    public Object[] slots;
    public short[] states;

    public short kind;
    public short flag;
    public short active;

    public int[] counters;

    /**
     * Several requested codes share one kind: for example 7, 41 and 181 all end up as kind 30, and
     * 26, 51 and 188 all become kind 138. Codes with no case of their own fall to the default and
     * become kind 192, so an unknown code never throws.
     */
    public Node(int t) {
		switch (t) {
			case 1:
			case 32:
			case 95:
			case 136:
		        // The second, third and fourth arguments to initType decide the sizes of slots,
		        // states and counters. Any index written afterwards must stay below them. Here all
		        // three are 0, so this kind must not touch any of those arrays.
		        CityRules.initType((short) 32, 0, 0, 0, this);
		        break;
			case 2:
		        CityRules.initType((short) 2, 2, 3, 0, this);
		    	// activate runs after initType, because it works on the arrays that initType has
		    	// just sized.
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
	            CityRules.initType((short) 30, 5, 7, 0, this);
	            CityRules.activate(this);
	            // This write happens after activate, so the -1 here replaces whatever activate put
	            // in states[4]. Kinds 47, 84, 86, 93, 120, 130, 134 and 173 repeat the same step
	            // in the same order.
	            states[4] = -1;
    	        break;
			case 9:
			{
		        Node[] nodes;
		        int[] counters;

		        CityRules.initType((short) 9, 2, 0, 1, this);

		        // Both arrays hold four entries. Code that reads this node can expect slots[0] and
		        // slots[1] to be the same length.
		        nodes = new Node[4];
		        slots[0] = nodes;

		        counters = new int[4];
		        slots[1] = counters;
		        break;
			}
			case 10:
		        CityRules.initType((short) 10, 0, 0, 0, this);
		        break;
			case 11:
			case 38:
			case 156:
		        CityRules.initType((short) 156, 0, 0, 0, this);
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
		        CityRules.initType((short) 14, 3, 5, 0, this);
		        CityRules.activate(this);
		        break;
			case 15:
		        CityRules.initType((short) 15, 1, 0, 0, this);
		        break;
			case 16:
			{
		        String s;

		        CityRules.initType((short) 16, 3, 0, 0, this);

		        s = new String();
		        slots[1] = s;

		        slots[0] = null;
		        break;
			}
			case 18:
			{
		        Node nn2;
		        Node nn0;

		        CityRules.initType((short) 18, 3, 0, 0, this);

		        // The child nodes are built first and then stored. Each call builds a new node, so
		        // this node owns its own pair of children.
		        nn2 = new Node(110);
		        slots[0] = nn2;

		        nn0 = new Node(150);
		        slots[1] = nn0;
		        break;
			}
			case 19:
		        CityRules.initType((short) 19, 1, 0, 0, this);
		        break;
			case 20:
		        CityRules.initType((short) 20, 5, 5, 1, this);
				CityRules.activate(this);

		        slots[4] = new int[1];
		        break;
			case 21:
		        CityRules.initType((short) 21, 0, 0, 0, this);
		        break;
			case 22:
			{
		        CityRules.initType((short) 22, 7, 10, 4, this);
		        // markSelected runs before the child is made, so it acts on this node while it has
		        // no linked child yet.
		        CityRules.markSelected(this);

	            Node	node = new Node(138);
				// Here this node is the second argument. Kinds 87, 113 and 164 pass this node
				// first and their own new child second.
				CityRules.setOwner(node, this);

		        // counters was sized to 4 above, so indices 0 to 3 are all valid.
		        counters[2] = 75;

		        counters[0] = 0;
		        counters[1] = -1;

		        states[7] = 0;
		        break;
			}
			case 23:
			case 73:
		        CityRules.initType((short) 73, 0, 0, 0, this);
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
		        CityRules.initType((short) 138, 0, 0, 0, this);
		        break;
			case 27:
		        CityRules.initType((short) 27, 0, 0, 0, this);

		        active = -1;
		        flag = -1;
		        break;
			case 28:
				CityRules.initType((short) 28, 0, 0, 0, this);
		        break;
			case 29:
			{
		        Node node0;
		        Resource resource0;
		        Node[] nodes;

		        short width;
		        Node node, root;

		        CityRules.initType((short) 29, 2, 0, 1, this);

		        slots[1] = null;

		        // This fixed value is written before any resource is opened, so it is already set
		        // while the nested Node is being built.
		        counters[0] = 2719827;

		        resource0 = new Resource(0);
			    node0 = new Node(CityRules.openResource(CityRules.toBytes("gamelib"), resource0), 0);

		        slots[0] = node0;

		        // The grid holds 15 × 15 = 225 entries. Kind 152 also stores 225 in counters[0].
		        nodes = new Node[15 * 15];
		        slots[1] = nodes;

		        width = CityRules.getPreviewWidth();

		        node = null;
		        root = CityRules.getRoot();

	            // Only widths 5, 6, 7, 9 and 11 have a matching node kind. For any other width,
	            // node stays null and root.slots[9] ends up null.
	            if( 6 == width )
				{
					node = new Node(60);
				}
				else if( 9 == width )
				{
					node = new Node(25);
				}
				else if( 5 == width )
				{
					node = new Node(191);
				}
				else if( 11 == width )
				{
					node = new Node(3);
				}
				else if( 7 == width )
				{
					node = new Node(179);
				}

				// The slot is cleared before the new node is stored, so it never keeps the
				// previous entry even for a moment.
				root.slots[9] = null;
				root.slots[9] = node;
		        break;
			}
			case 31:
		        CityRules.initType((short) 31, 1, 0, 0, this);

		        slots[0] = null;
		        // The boolean array starts all false, as Java does for new arrays.
		        slots[0] = new boolean[9];

		        active = 0;
		        flag = 10;
		        break;
			case 33:
			{
		        CityRules.initType((short) 33, 6, 0, 1, this);

		        Vector vector;

		        // The Vector starts empty and grows by 32 elements each time it fills.
		        vector = new Vector( 0, 32 );
		        slots[4] = vector;
		        break;
			}
			case 35:
		        CityRules.initType((short) 35, 3, 0, 1, this);

		        slots[0] = null;
		        slots[1] = null;

		        slots[0] = new boolean[9];
		        slots[1] = new boolean[9];

		        counters[0] = 0;
		        break;
			case 36:
			{
		        Resource resource;

		        // counters has 6 entries here, so index 4 is in range. The other counters stay 0
		        // from allocation.
		        CityRules.initType((short) 36, 4, 0, 6, this);

		        slots[1] = null;
		        slots[2] = null;

		        counters[4] = 0;

		        resource = new Resource(0);
		        slots[0] = resource;
		        break;
			}
			case 37:
		        CityRules.initType((short) 37, 18, 0, 0, this);
		        break;
			case 39:
			{
		        Command[] commands;

		        CityRules.initType((short) 39, 1, 0, 1, this);

		        commands = new Command[5];
		        slots[0] = commands;
		        break;
			}
			case 42:
			{
		        Node n;
		        Cell[] cells;
		        Condition cond;

		        // Slot 0 is filled last, after the cells array and the seven Condition objects in
		        // slots 2 to 8. Nothing in this case reads slot 0 before then.
		        CityRules.initType((short) 42, 9, 0, 2, this);

		        slots[1] = null;

		        cells = new Cell[300];
		        slots[1] = cells;

		        // The Condition arguments are not in order: slots 2 to 8 receive 5, 6, 0, 1, 7, 2,
		        // 4.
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
		        CityRules.initType((short) 99, 6, 7, 0, this);
		        CityRules.initPanel(this);
		        break;
			case 50:
			{
		        Node n0;

		        CityRules.initType((short) 50, 11, 11, 2, this);
                CityRules.initObject(this);

		        n0 = new Node(37);
		        slots[10] = n0;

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

		        // initState must run before the slot writes below. Otherwise it could overwrite
		        // slots that this case fills afterwards.
		        CityRules.initType((short) 56, 34, 8, 8, this);

		        CityRules.initState(5177502, this);

		        slots[17] = null;
		        slots[32] = null;
		        slots[24] = null;
		        slots[33] = null;
		        slots[20] = null;
		        slots[19] = null;
		        slots[29] = null;
		        slots[18] = null;
		        slots[28] = null;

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

		        n = new Node( true, 112 );
		        slots[27] = n;

		        n = new Node(190);
		        slots[15] = n;

		        // Only slot 15 is attached as a child. Slot 27 is stored but not attached.
		        CityRules.attachChild2( ((Node) slots[15]), this );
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
		        CityRules.initType((short) 67, 9, 11, 2, this);
                CityRules.initObject(this);
				break;
			case 68:
			{
		        short[] data, res;
		        int idx;

		        CityRules.initType((short) 68, 1, 0, 0, this);

		        slots[0] = null;

		        flag = 6;

		        active = 2;

	            // The five widths copied here match the widths handled by kind 29: 5, 6, 7, 9 and
	            // 11.
	            data = new short[] { 5, 6, 7, 9, 11 };

		        res = new short[5];
		        slots[0] = res;

		        // Each value is copied into a new array, so later writes to res do not change the
		        // literal data.
		        for( idx = 0; idx < 5; idx++ )
				{
					res[idx] = data[idx];
				}
		        break;
			}
			case 72:
			{
		        Object a;
		        int idx;
		        byte paramB;
		        Resource[] resources0;

		        CityRules.initType((short) 72, 4, 0, 0, this);

		        a = null;
		        slots[3] = a;

		        a = null;
		        slots[1] = a;

		        a = null;
		        slots[2] = a;

		        a = new int[12][];
		        slots[3] = a;

		        a = new Resource[5];
		        slots[1] = a;

		        resources0 = new Resource[4];
		        slots[2] = resources0;

				// Every one of the 12 rows gets its own int[2] before setValueAt is called on any
				// index.
				for( idx = 0; idx < 12; ++idx )
				{
					((int[][]) slots[3])[idx] = new int[2];
				}

			    // entries 0..4 and 6 start at 100, all others at 0
			    for( paramB = 0, idx = 0; idx < 12; ++idx, ++paramB )
			    {
					boolean ok = paramB >= 0 && paramB <= 4;

					if( !ok && idx != 6 )
					{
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
		        CityRules.initType((short) 78, 6, 9, 4, this);
		        CityRules.markSelected(this);
		        break;
			case 80:
			{
			    byte[] p_data;

		        CityRules.initType((short) 80, 4, 0, 0, this);

		        slots[3] = null;

	            p_data = new byte[15];
	            slots[0] = p_data;

		        slots[1] = null;

		        // New Java arrays already start at zero, so this loop does not change any value.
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

		        // slots has room for just one entry here, so slot 0 carries all 27 ints.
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
		        CityRules.initType((short) 86, 8, 10, 2, this);

		        CityRules.activate(this);
		        states[4] = -1;

		        states[7] = 1;
		        break;
			case 87:
			{
		        Node node0;

		        CityRules.initType((short) 87, 6, 0, 0, this);

		        node0 = new Node(30);
		        slots[4] = node0;

		        node0 = new Node(53);
		        slots[5] = node0;

		        // The order here is the reverse of kind 22. This node comes first and the child in
		        // slots[4] comes second.
		        CityRules.setOwner( this, ((Node) slots[4]) );
		        break;
			}
			case 88:
				CityRules.initType((short) 88, 0, 0, 1, this);
				counters[0] = 2;
		        break;
			case 89:
		        CityRules.initType((short) 89, 0, 0, 0, this);
		        break;
			case 90:
			{
		        Node n;

		        CityRules.initType((short) 90, 26, 8, 8, this);

		        // initState runs before the children are built and attached, so its setup cannot
		        // overwrite slots 15 and 16.
		        CityRules.initState(5210271, this);

		        slots[17] = null;

		        n = new Node(190);
		        slots[15] = n;

		        n = new Node(111);
		        slots[16] = n;

		        // Slot 16 is attached before slot 15. Kind 56 attaches only slot 15.
		        CityRules.attachChild2( ((Node) slots[16]), this );
		        CityRules.attachChild2( ((Node) slots[15]), this );
		        break;
			}
			case 93:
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
		        CityRules.initType((short) 106, 6, 9, 1, this);

		        CityRules.activate(this);

		        states[5] = 0;

		        Resource resourceB;

		        resourceB = new Resource(0);

		        slots[2] = resourceB;

		        states[7] = 0x01;
		        break;
			}
			case 107:
			{
		        Config conf;

		        CityRules.initType((short) 107, 2, 0, 0, this);

		        Node nn1 = new Node(166);
	            slots[1] = nn1;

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
				slots[11] = nodes;

				nodes = new Node[300];
				slots[7] = nodes;
		        break;
			}
			case 111:
		        CityRules.initType((short) 111, 4, 0, 0, this);
		        break;
			case 112:
		        CityRules.initType((short) 112, 7, 11, 4, this);
				CityRules.setOptions( true, this );
		        break;
			case 113:
			{
		        Node node0;

		        CityRules.initType((short) 113, 3, 0, 4, this);

		        slots[1] = null;
		        slots[2] = null;

				node0 = new Node(30);
		        slots[0] = node0;

				CityRules.setOwner( this, ((Node) slots[0]) );

		        slots[2] = new int[13];
		        break;
			}
			case 114:
		        CityRules.initType((short) 114, 2, 2, 0, this);

				// 255 is the largest value that fits in one unsigned byte.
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

	            // ~0 is -1, with all bits set.
	            counters[2] = ~ 0;
	            counters[3] = ~ 0;
	            // states[7] is set to 1 above and then cleared to 0 below, so the value left after
	            // construction is 0.
	            states[11] = 1;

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
		        CityRules.initType((short) 125, 1, 0, 1, this);
		        counters[0] = ~ 0;
		        break;
			case 126:
			{
		        Node[] nodes;
		        Resource[] resources;

		        CityRules.initType((short) 126, 40, 7, 3, this);

		        // The buffer is reset before any slot is filled, so the slot writes below survive
		        // the reset.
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
		        slots[30] = nodes;

		        nodes = new Node[6];
		        slots[24] = nodes;

		        // Space for 9 × 5 = 45 resources. Kind 110 also allocates 45 tables.
		        resources = new Resource[9 * 5];
		        slots[21] = resources;

		        n = new Node( true, false );
		        slots[26] = n;

		        // Children are attached in this order: the node from slot 26, then slot 10, then
		        // slot 11. The node in slot 29 is created but not attached.
		        CityRules.attachChild2( ((Node) slots[26]), this );
		        CityRules.attachChild2( ((Node) slots[10]), this );
		        CityRules.attachChild2( ((Node) slots[11]), this );

	            n = new Node(112);

	            slots[29] = n;
		        break;
			}
			case 127:
		        CityRules.initType((short) 127, 0, 0, 0, this);
		        break;
			case 129:
			{
				Block block1;
				Node node1;
				Block block0;
				Node node0;

				CityRules.initType((short) 129, 6, 2, 4, this);

		    	// states has only 2 entries here, so indices 0 and 1 are the whole array and both
		    	// are set to -1.
		    	states[1] = ~ 0;
		        states[0] = ~ 0;

		        block1 = new Block(1);
		        slots[1] = block1;

		        node1 = new Node(27);
		        slots[0] = node1;

		        block0 = new Block(0);
		        slots[2] = block0;

		        node0 = new Node( 159 );
		        slots[5] = node0;

	            node1 = new Node(81);
	            slots[4] = node1;

	            counters[0] = 25000;

				active = 0x01;
				break;
			}
			case 130:
			{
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

		        CityRules.initType((short) 143, 23, 9, 1, this);
		        CityRules.initPanel(this);

		        slots[12] = null;
		        slots[6] = null;
		        slots[7] = null;

		        // Slot 10 refers to the handler's existing node rather than a copy. Slot 15 gets
		        // whatever reloadFrom returns.
		        n = (Node) CityRules.getHandler().slots[4];
				slots[10] = n;

		        n = CityRules.reloadFrom( CityRules.getHandler() );
				slots[15] = n;

		        surfaces = new Surface[9];
		        slots[12] = surfaces;

		        // Both buffers are the same size, 4875 bytes each.
		        slots[6] = new byte[4875];
		        slots[7] = new byte[4875];

		        view = new Viewport(0);
		        slots[11] = view;

		        palette = new Palette(1);
		        slots[13] = palette;

				// attachSource is the last step, so every slot above is already filled when it
				// runs.
				CityRules.setText( CityRules.getBounds( CityRules.getRoot() ), this );
		        break;
			}
			case 147:
			case 175:
		        CityRules.initType((short) 147, 5, 9, 0, this);
		        CityRules.initSprite(this);
		        break;
			case 148:
		        CityRules.initType((short) 148, 0, 0, 0, this);
		        break;
			case 149:
			{
		        Node node;

		        CityRules.initType((short) 149, 12, 7, 2, this);

				CityRules.resetBuffer( 4718736, this );

	            node = new Node( false, true );
	            slots[11] = node;

				CityRules.attachChild2( ((Node) slots[11]), this );
		        break;
			}
			case 150:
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

		        CityRules.initType((short) 159, 2, 0, 10, this);

		        slots[1] = null;
		        slots[0] = null;

		        slots[1] = new int[12];

		        buildings = new Building[40];
		        slots[0] = (Object) buildings;

		        // Of the ten counters, 0 and 3 keep the value 0 and the rest are set to -1.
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

				CityRules.initType((short) 160, 1, 0, 1, this);

		        slots[0] = null;
		        counters[0] = ~ 0;
		        
		        data = new int[0x09];
		        slots[0] = data;

		        // pushIndex is called in descending order with 8, 7, 6, 5, 4 and then 2. Index 3
		        // is skipped. The int[9] is stored first so that it exists before any index is
		        // pushed.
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

		        CityRules.initType((short) 164, 9, 3, 3, this);

		        slots[8] = null;

		        states[1] = 0;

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

		        // Slot order does not follow creation order: 1 gets "static", 3 gets "wap", 2 gets
		        // "wapstatic" and 0 gets "NULL". The Resource built from the empty string is not
		        // stored in any slot.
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

		        // 0x010000 is 65536.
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
		        Node n;

		        CityRules.initType((short) 189, 2, 2, 0, this);

		        slots[1] = null;

		        // states[1] gets its value from states[0], so the two stay equal at 255 only
		        // because of this order.
		        states[0] = 255;

	            n = new Node(9);
				slots[0] = n;

				states[1] = states[0];

				// This node makes itself reachable through Handler.root2.slots[3] before slots[1]
				// is filled. Code that reaches it from there during this time will find slots[1]
				// still null.
				CityRules.currentNode.slots[3] = this;

				Config[] configs;

				configs = new Config[1];
				// The loop runs once, filling the single Config with a Config(3).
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

		        Node node0;
		        // Building kind 22 also builds a kind 138 child and links it, so one node of kind
		        // 190 creates a chain of nodes.
		        node0 = new Node(22);
		        slots[0] = node0;
		        break;
			}
			case 191:
				CityRules.initType((short) 191, 0, 0, 0, this);
				break;
			default:
				CityRules.initType((short) 192, 0, 0, 0, this);
				
				break;
		}
    }
}
