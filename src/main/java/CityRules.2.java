import javax.microedition.lcdui.Image;

/**
 * Holds the per-kind setup run when a node becomes active; the static fields are shared state that
 * activateRules itself never reads or writes.
 */
public final class CityRules {

    // Fetches the child nodes and resources a node needs, depending on its kind.
    public static void activateRules(Node node) {
        switch (node.kind) {
            case 1:
                // Reads two levels down, slots[0] and then its slots[0]; both must already hold a
                // Node or this throws before any slot is written.
                node.slots[2] = (Node) CityRules.getEntry(0, (Node) ((Node) node.slots[0]).slots[0]);
                return;
            case 4:
                // The same source node supplies child 1 and child 0, so it is read once and
                // reused.
                Node action = (Node) ((Node) node.slots[0]).slots[0];
                node.slots[1] = new Node((Node) CityRules.getEntry(1, action), 162);
                node.slots[2] = (Node) CityRules.getEntry(0, action);
                return;
            case 7:
            // Kinds 7 and 103 only release what the node holds and fetch nothing new.
            case 103:
                CityRules.releaseAll(node);
                return;
            case 26:
            case 154:
                initView(node);
                // initView runs first, so the source reached through slots[3] and the targets in
                // slots[10] and slots[11] are whatever the node holds once initView returns.
                Node actionInit = (Node) ((Node) node.slots[3]).slots[0];
                Node linkNode = ((Node) CityRules.getEntry(4, actionInit)).getParent();
                setParent(linkNode, (Node) node.slots[11]);
                node.slots[12] = (Node) CityRules.getEntry(9, actionInit);
                // When counters[9] is 5, linkNode gets a parent but no previous link, so slots[10]
                // is left unused.
                if (node.counters[9] != 5) {
                    setPrev(linkNode, (Node) node.slots[10]);
                }
                return;
            case 32:
            case 136:
            // Kinds 32, 136 and 190 need no setup; returning here keeps them out of the default
            // branch, which would call resetState.
            case 190:
                return;
            case 40:
                node.slots[0] = (Surface) CityRules.getEntry(5, (Node) ((Node) node.slots[2]).slots[0]);

                return;
            case 41:
                // releaseAll comes before the new children are fetched, so the slots filled below
                // are not released straight away.
                CityRules.releaseAll(node);
                Node actionResources = (Node) ((Node) node.slots[7]).slots[0];
                node.slots[8] = (Node) CityRules.getEntry(0, actionResources);
                node.slots[10] = (Node) CityRules.getEntry(2, actionResources);
                node.slots[13] = (Node) CityRules.getEntry(5, actionResources);
                Resource action2 = null, action3 = null;
                // states[8] is cut to a signed byte, so any value above 127 reads as negative and
                // falls through both tests.
                byte b = (byte) node.states[8];
                if (b >= 0 && b <= 8) {
                    // Values 0 to 8 pick child 7 + b, so 0 gives child 7 and 8 gives child 15;
                    // child 6 is the paired resource for all of them.
                    action2 = (Resource) CityRules.getEntry(7 + (byte) node.states[8], actionResources);
                    action3 = (Resource) CityRules.getEntry(6, actionResources);
                } else if (9 == (byte) node.states[8]) {
                    action2 = (Resource) CityRules.getEntry(29, actionResources);
                    action3 = (Resource) CityRules.getEntry(30, actionResources);
                }
                // For any other states[8] value action2 and action3 stay null, and both are still
                // passed on below.
                CityRules.setText(new Resource(action2, 0), (Node) node.slots[13]);
                appendText(action3, (Node) node.slots[11]);
                Node action6 = (Node) CityRules.getEntry(1, actionResources);
                setParent(action6, (Node) node.slots[11]);
                node.slots[12] = action6;
                return;
            case 49:
                // Recursing into the nodes held in slots[5] and slots[8] sets them up before this
                // node loads its own tile data; any kind can be reached this way, so a cycle among
                // these slots would recurse without end.
                activateRules((Node) node.slots[5]);
                activateRules((Node) node.slots[8]);
                Node action1 = (Node) node.slots[6];
                // Tile data is loaded against the parent of the current node rather than against
                // this node.
                Node gameNode = CityRules.getParent(CityRules.getCity());
                CityRules.loadTileData(gameNode, action1);
                // action1 is reused here to point at the resource source in slots[10] once the
                // tile load is done.
                action1 = (Node) ((Node) node.slots[10]).slots[0];
                node.slots[11] = (Node) CityRules.getEntry(5, action1);
                node.slots[13] = (Node) CityRules.getEntry(3, action1);
                node.slots[7] = new Node((Surface) CityRules.getEntry(4, action1), 62);
                return;
            case 51:
            case 92:
                initView(node);
                return;
            case 56:
                // initCache must run before the loops below, because they store into the arrays
                // held in slots[17] to slots[33] and assume those arrays exist and are long
                // enough.
                initCache(node);
                action = (Node) ((Node) node.slots[7]).slots[0];
                node.slots[26] = (Node) CityRules.getEntry(2, action);
                node.slots[31] = (Node) CityRules.getEntry(3, action);
                node.slots[30] = (Node) CityRules.getEntry(4, action);
                node.slots[22] = (Resource) CityRules.getEntry(5, action);
                node.slots[21] = (Resource) CityRules.getEntry(6, action);
                // Child 94 is the table that each of the 24 wrappers built in the last loop
                // shares.
                node.slots[16] = (Surface) CityRules.getEntry(94, action);
                // Children 7 to 13 go to slots[24]; child 14 is fetched on its own further down.
                for (int n = 0; n < 7; n++) {
                    ((Resource[]) node.slots[24])[n] = (Resource) CityRules.getEntry(7 + n, action);
                }
                // The two arrays take interleaved ranges: slots[33] gets children 15 to 26 and
                // slots[20] gets children 27 to 38.
                for (int n = 0; n < 12; n++) {
                    ((Node[]) node.slots[33])[n] = (Node) CityRules.getEntry(15 + n, action);
                    ((Node[]) node.slots[20])[n] = (Node) CityRules.getEntry(27 + n, action);
                }
                for (int n = 0; n < 8; n++) {
                    ((Node[]) node.slots[19])[n] = (Node) CityRules.getEntry(39 + n, action);
                }
                node.slots[23] = (Resource) CityRules.getEntry(14, action);
                // slots[29] gets children 47 to 54 and slots[18] gets children 55 to 62, picking
                // up where the previous run stopped.
                for (int n = 0; n < 8; n++) {
                    ((Node[]) node.slots[29])[n] = (Node) CityRules.getEntry(47 + n, action);
                    ((Node[]) node.slots[18])[n] = (Node) CityRules.getEntry(55 + n, action);
                }
                for (int n = 0; n < 4; n++) {
                    ((Node[]) node.slots[28])[n] = (Node) CityRules.getEntry(63 + n, action);
                }
                // Children 67 to 90 are stored, and each one is wrapped with the shared table and
                // then has its slots released straight away.
                for (int n = 0; n < 24; n++) {
                    ((Node[]) node.slots[32])[n] = (Node) CityRules.getEntry(67 + n, action);
                    ((Node[]) node.slots[17])[n] = new Node(((Node[]) node.slots[32])[n], (Surface) node.slots[16], 64);
                    ((Node[]) node.slots[17])[n].releaseSlots();
                }
                return;
            case 59:
                initView(node);
                Node action4 = (Node) CityRules.getEntry(4, (Node) node.slots[4]);
                setParent(action4, (Node) node.slots[11]);
                setPrev(action4, (Node) node.slots[10]);
                appendText((Resource) CityRules.getEntry(7, (Node) node.slots[4]), (Node) node.slots[11]);
                return;
            case 69:
                linkParent(node);
                Node action5 = (Node) ((Node) node.slots[3]).slots[0];
                action4 = (Node) CityRules.getEntry(7, action5);
                setParent(action4, (Node) node.slots[12]);
                node.slots[15] = (Node) CityRules.getEntry(4, action5);
                setPrev(action4, (Node) node.slots[9]);
                ((Node) node.slots[9]).slots[5] = (Node) CityRules.getEntry(6, action5);
                // Reads counters[0] of the node to the right of the current node; updateItem is
                // called after slots[9] has gained its slots[5] entry and before slots[14] and
                // slots[13] are filled.
                CityRules.updateItem(CityRules.getRight(CityRules.getCity()).counters[0], node);
                node.slots[14] = (Node) CityRules.getEntry(6, action5);
                node.slots[13] = (Node) CityRules.getEntry(0, (Node) ((Node) node.slots[11]).slots[0]);
                return;
            case 71:
                // Tile data is loaded with a null first argument, unlike kinds 49 and 155.
                CityRules.loadTileData((Node) null, node);
                return;
            case 75:
                linkParent(node);
                return;
            case 79:
                // Resets the state first, then sets up the child held in slots[13], then fills
                // three resources from children 18 to 20 of slots[4].
                CityRules.resetState(node);
                activateRules((Node) node.slots[13]);
                for (int n = 0; n < 3; n++) {
                    ((Resource[]) node.slots[10])[n] = (Resource) CityRules.getEntry(18 + n, (Node) node.slots[4]);
                }
                return;
            case 90:
                initCache(node);
                action1 = (Node) ((Node) node.slots[7]).slots[0];
                node.slots[20] = (Node) CityRules.getEntry(2, action1);
                node.slots[22] = (Node) CityRules.getEntry(5, action1);
                node.slots[24] = (Node) CityRules.getEntry(4, action1);
                node.slots[19] = (Node) CityRules.getEntry(6, action1);
                node.slots[23] = (Node) CityRules.getEntry(7, action1);
                node.slots[25] = (Node) CityRules.getEntry(8, action1);
                node.slots[21] = (Node) CityRules.getEntry(9, action1);
                action2 = (Resource) CityRules.getEntry(0, (Node) ((Node) node.slots[18]).slots[0]);
                // Child 4 of the source is stored in slots[24] and then becomes the target that
                // the copy of child 0 from slots[18] is attached to.
                final Node finalNode = (Node) node.slots[24];
                CityRules.setText(new Resource(action2, 0), finalNode);
                return;
            case 95:
                node.slots[0] = (Surface) CityRules.getEntry(0, (Node) ((Node) node.slots[5]).slots[0]);
                node.slots[4] = (Config) CityRules.getEntry(11, (Node) ((Node) node.slots[6]).slots[0]);
                return;
            case 99:
                activateRules((Node) node.slots[5]);
                return;
            case 100:
                CityRules.releaseAll(node);
                action = (Node) ((Node) node.slots[7]).slots[0];
                node.slots[8] = (Node) CityRules.getEntry(0, action);
                node.slots[10] = (Node) CityRules.getEntry(2, action);
                node.slots[18] = (Node) CityRules.getEntry(4, action);
                // b2 shifts both index ranges below; when states[8] is 7 it is 5, and child 8 is
                // used instead of child 7.
                int b2 = 0;
                node.slots[15] = (Node) CityRules.getEntry(9, action);
                if ((byte) node.states[8] == 7) {
                    action2 = (Resource) CityRules.getEntry(8, action);
                    b2 = 5;
                } else {
                    action2 = (Resource) CityRules.getEntry(7, action);
                }
                CityRules.setText(action2, (Node) node.slots[15]);
                node.slots[16] = (Node) CityRules.getEntry(10, action);
                // counters[2] sets how many entries are filled. With b2 = 0 and counters[2] = 3,
                // slots[19] gets children 22 to 24 and slots[17] gets children 12 to 14. Both
                // arrays must hold at least counters[2] entries.
                for (int n = 0; n < node.counters[2]; n++) {
                    ((Node[]) node.slots[19])[n] = (Node) CityRules.getEntry(22 + b2 + n, action);
                    ((Node[]) node.slots[17])[n] = (Node) CityRules.getEntry(12 + b2 + n, action);
                }
                appendText((Resource) CityRules.getEntry(6, action), (Node) node.slots[11]);
                action6 = (Node) CityRules.getEntry(1, action);
                setParent(action6, (Node) node.slots[11]);
                node.slots[12] = action6;
                node.slots[13] = (Surface) CityRules.getEntry(11, action);
                return;
            case 111:
                node.slots[0] = (Surface) CityRules.getEntry(0, (Node) ((Node) node.slots[2]).slots[0]);

                return;
            case 115:
                initView(node);
                node.slots[8] = (Node) CityRules.getEntry(3, (Node) node.slots[4]);
                node.slots[15] = (Node) CityRules.getEntry(4, (Node) node.slots[4]);
                action2 = (Resource) CityRules.getEntry(8, (Node) node.slots[4]);
                // Builds six labels, each a copy of child 8 followed by " - " and then one of
                // children 9 to 14, and lays each one out into the matching entry of slots[14].
                for (int n = 0; n < 6; n++) {
                    Resource action13 = new Resource(action2, 0);
                    CityRules.appendText(toBytes(" - "), action13);
                    CityRules.appendText((Resource) CityRules.getEntry(9 + n, (Node) node.slots[4]), action13);
                    CityRules.copyResource(action13, ((Resource[]) node.slots[14])[n]);
                }
                action2 = (Resource) CityRules.getEntry(15, (Node) node.slots[4]);
                ((Resource[]) node.slots[13])[0] = action2;
                action2 = (Resource) CityRules.getEntry(16, (Node) node.slots[4]);
                ((Resource[]) node.slots[13])[1] = action2;
                action2 = (Resource) CityRules.getEntry(17, (Node) node.slots[4]);
                ((Resource[]) node.slots[13])[2] = action2;
                ((Resource[]) node.slots[13])[3] = null;
                ((Resource[]) node.slots[13])[4] = null;
                action2 = (Resource) CityRules.getEntry(18, (Node) node.slots[4]);
                ((Resource[]) node.slots[13])[5] = action2;
                node.slots[11] = (Surface) CityRules.getEntry(7, (Node) node.slots[4]);
                linkNode = (Node) CityRules.getEntry(6, (Node) node.slots[4]);
                setParent(linkNode, (Node) node.slots[16]);
                setPrev(linkNode, (Node) node.slots[10]);
                // initSlots runs after all six labels are laid out into slots[14].
                initSlots((Resource[]) node.slots[14], 6, (Node) node.slots[8], 0, (Node) node.slots[16]);
                return;
            case 117:
                node.slots[0] = (Surface) CityRules.getEntry(4, (Node) ((Node) node.slots[2]).slots[0]);
                return;
            case 118:
                ((Node[]) node.slots[1])[0] = (Node) CityRules.getEntry(0, (Node) ((Node) node.slots[2]).slots[0]);
                ((Node[]) node.slots[1])[1] = (Node) CityRules.getEntry(1, (Node) ((Node) node.slots[2]).slots[0]);
                ((Node[]) node.slots[0])[0] = (Node) CityRules.getEntry(2, (Node) ((Node) node.slots[2]).slots[0]);
                ((Node[]) node.slots[0])[1] = (Node) CityRules.getEntry(3, (Node) ((Node) node.slots[2]).slots[0]);
                return;
            case 119:
                CityRules.initLinks(node);
                action = (Node) ((Node) node.slots[7]).slots[0];
                node.slots[24] = (Surface) CityRules.getEntry(8, action);
                node.slots[27] = (Node) CityRules.getEntry(9, action);
                node.slots[28] = (Node) CityRules.getEntry(1, action);
                node.slots[26] = (Node) CityRules.getEntry(10, action);
                return;
            case 126:
                CityRules.releaseAll(node);
                action = (Node) ((Node) node.slots[7]).slots[0];
                node.slots[33] = (Node) CityRules.getEntry(0, action);
                node.slots[25] = (Node) CityRules.getEntry(2, action);
                node.slots[35] = (Node) CityRules.getEntry(1, action);
                node.slots[28] = (Node) CityRules.getEntry(4, action);
                node.slots[13] = (Node) CityRules.getEntry(6, action);
                node.slots[34] = (Node) CityRules.getEntry(7, action);
                node.slots[37] = (Node) CityRules.getEntry(14, action);
                node.slots[27] = (Node) CityRules.getEntry(13, action);
                node.slots[15] = (Node) CityRules.getEntry(27, action);
                node.slots[36] = (Node) CityRules.getEntry(15, action);
                for (int n = 0; n < 5; n++) {
                    ((Node[]) node.slots[30])[n] = (Node) CityRules.getEntry(8 + n, action);
                }
                int actionInit2;
                // Builds a 4 by 8 grid from children 28 to 59. toIndex is given a width of 8, and
                // the child index is row * 8 + column, so row 1, column 2 reads child 38.
                for (int n = 0; n < 4; n++) {
                    for (int n1 = 0; n1 < 8; n1++) {
                        actionInit2 = toIndex(n, n1, 8);
                        ((Node[]) node.slots[18])[actionInit2] = (Node) CityRules.getEntry(28 + n * 8 + n1, action);
                    }
                }
                node.slots[14] = (Node) CityRules.getEntry(16, action);
                for (int n = 0; n < 4; n++) {
                    ((Node[]) node.slots[38])[n] = (Node) CityRules.getEntry(17 + n, action);
                }
                for (int n = 0; n < 3; n++) {
                    ((Node[]) node.slots[17])[n] = (Node) CityRules.getEntry(21 + n, action);
                    ((Node[]) node.slots[16])[n] = (Node) CityRules.getEntry(24 + n, action);
                }
                node.slots[8] = (Node) CityRules.getEntry(60, action);
                node.slots[32] = (Node) CityRules.getEntry(5, action);
                // Child 62 is stored as a raw short array, not as a Node.
                node.slots[39] = (short[]) CityRules.getEntry(62, action);
                node.slots[19] = (Resource) CityRules.getEntry(63, action);
                node.slots[20] = (Resource) CityRules.getEntry(64, action);
                setParent((Node) node.slots[33], (Node) node.slots[26]);
                node.slots[9] = (Surface) CityRules.getEntry(65, action);
                return;
            case 128:
                CityRules.releaseAll(node);
                action = (Node) ((Node) node.slots[7]).slots[0];
                node.slots[8] = (Node) CityRules.getEntry(6, action);
                for (int n = 0; n < 8; n++) {
                    ((Node[]) node.slots[10])[n] = (Node) CityRules.getEntry(7 + n, action);
                }
                action5 = (Node) CityRules.getEntry(15, action);
                node.slots[9] = (Node) CityRules.getEntry(16, action);
                node.slots[11] = new Node(action5, 300, 162);
                return;
            case 129:
                // Resolves both blocks, the one in slots[1] and then the one in slots[2].
                resolveRefs((Block) node.slots[1]);
                resolveRefs((Block) node.slots[2]);
                return;
            case 130:
                action = (Node) ((Node) node.slots[8]).slots[0];
                node.slots[10] = (Node) CityRules.getEntry(2, action);
                node.slots[5] = (Node) CityRules.getEntry(3, action);
                node.slots[6] = (Node) CityRules.getEntry(5, action);
                for (int n = 0; n < 12; n++) {
                    ((Resource[]) node.slots[7])[n] = (Resource) CityRules.getEntry(6 + n, action);
                }
                node.slots[9] = (Node) CityRules.getEntry(1, action);
                node.slots[13] = (Node) CityRules.getEntry(0, action);
                // visitNode2 runs on child 0 straight after it is stored in slots[13], before
                // slots[12] and slots[11] are filled.
                setContainer(node, (Node) node.slots[13]);
                node.slots[12] = (Node) CityRules.getEntry(4, action);
                node.slots[11] = new Node((Node) CityRules.getEntry(18, action), 162);
                return;
            case 131:
                initView(node);
                action4 = (Node) CityRules.getEntry(10, (Node) node.slots[4]);
                setParent(action4, (Node) node.slots[14]);
                setPrev(action4, (Node) node.slots[10]);
                node.slots[12] = (Node) CityRules.getEntry(3, (Node) node.slots[4]);
                node.slots[13] = (Node) CityRules.getEntry(4, (Node) node.slots[4]);
                appendText((Resource) CityRules.getEntry(11, (Node) node.slots[4]), (Node) node.slots[14]);
                return;
            case 132:
            case 181:
                CityRules.initLinks(node);
                return;
            case 134:
                action1 = (Node) ((Node) node.slots[10]).slots[0];
                for (int n = 0; n < 3; n++) {
                    ((Node[]) node.slots[16])[n] = (Node) CityRules.getEntry(17 + n, action1);
                }
                for (int n = 0; n < 9; n++) {
                    ((Node[]) node.slots[8])[n] = (Node) CityRules.getEntry(20 + n, action1);
                }
                node.slots[11] = (Node) CityRules.getEntry(32, action1);
                node.slots[12] = (Node) CityRules.getEntry(29, action1);
                node.slots[9] = (Resource) CityRules.getEntry(30, action1);
                for (int n = 0; n < 10; n++) {
                    ((Node[]) node.slots[15])[n] = (Node) CityRules.getEntry(33 + n, action1);
                }
                node.slots[5] = (Surface) CityRules.getEntry(45, action1);
                node.slots[14] = (Node) CityRules.getEntry(31, action1);
                return;
            case 143:
                activateRules((Node) node.slots[5]);
                action1 = (Node) ((Node) node.slots[14]).slots[0];
                for (int n = 0; n < 9; n++) {
                    ((Surface[]) node.slots[12])[n] = (Surface) CityRules.getEntry(3 + n, action1);
                }
                node.slots[21] = (Node) CityRules.getEntry(22, action1);
                node.slots[22] = (Node) CityRules.getEntry(21, action1);
                node.slots[8] = (Node) CityRules.getEntry(13, action1);
                node.slots[9] = (Node) CityRules.getEntry(14, action1);
                node.slots[20] = (Node) CityRules.getEntry(15, action1);
                node.slots[17] = (Node) CityRules.getEntry(16, action1);
                node.slots[16] = (Node) CityRules.getEntry(17, action1);
                // A wrapper is built around child 23 and gets this node as its slots[0] and a
                // counter starting at 0, so that it refers back to its owner.
                node.slots[19] = new Node((Node) CityRules.getEntry(23, action1), 800, 162);
                ((Node) node.slots[19]).slots[0] = node;
                ((Node) node.slots[19]).counters[0] = 0;
                return;
            case 146:
                initView(node);
                setParent((Node) CityRules.getEntry(4, (Node) node.slots[4]), (Node) node.slots[12]);
                setPrev((Node) CityRules.getEntry(6, (Node) node.slots[4]), (Node) node.slots[11]);
                action5 = (Node) CityRules.getEntry(7, (Node) node.slots[4]);
                gameNode = (Node) node.slots[10];
                // The same states[3] assignment and visit are made twice in a row against
                // slots[10].slots[2], so each case 146 activation visits action5 twice.
                action5.states[3] = 1;
                setContainer(action5, (Node) gameNode.slots[2]);
                gameNode = (Node) node.slots[10];
                action5.states[3] = 1;
                setContainer(action5, (Node) gameNode.slots[2]);
                return;
            case 149:
                CityRules.releaseAll(node);
                action = (Node) ((Node) node.slots[7]).slots[0];
                node.slots[8] = (Node) CityRules.getEntry(48, action);
                node.slots[9] = (Node) CityRules.getEntry(49, action);
                node.slots[10] = (Node) CityRules.getEntry(50, action);
                setParent((Node) node.slots[8], (Node) node.slots[11]);
                return;
            case 150:
                action1 = (Node) ((Node) node.slots[5]).slots[0];
                node.slots[3] = (Surface) CityRules.getEntry(0, action1);
                node.slots[0] = (Surface) CityRules.getEntry(1, action1);
                node.slots[1] = (Surface) CityRules.getEntry(2, action1);
                node.slots[2] = (Surface) CityRules.getEntry(3, action1);
                node.slots[4] = (Surface) CityRules.getEntry(4, action1);
                return;
            case 151:
                action1 = (Node) ((Node) node.slots[2]).slots[0];
                for (int n = 0; n < 9; n++) {
                    ((Surface[]) node.slots[1])[n] = (Surface) CityRules.getEntry(n, action1);
                }
                return;
            case 155:
                CityRules.loadTileData((Node) ((Node) node.slots[5]).slots[0], (Node) node.slots[3]);
                return;
            case 157:
                initCache(node);
                return;
            case 158:
                CityRules.resetState(node);
                activateRules((Node) node.slots[10]);
                ((Node) node.slots[8]).refresh();
                node.slots[18] = (Node) CityRules.getEntry(47, (Node) node.slots[4]);
                return;
            case 161:
                linkParent(node);
                action5 = (Node) ((Node) node.slots[3]).slots[0];
                gameNode = (Node) CityRules.getEntry(4, action5);
                setParent(gameNode, (Node) node.slots[10]);
                setPrev(gameNode, (Node) node.slots[9]);
                appendText((Resource) CityRules.getEntry(13, action5), (Node) node.slots[10]);
                return;
            case 165:
                linkParent(node);
                gameNode = (Node) CityRules.getEntry(5, (Node) node.slots[4]);
                setParent(gameNode, (Node) node.slots[10]);
                setPrev(gameNode, (Node) node.slots[9]);
                appendText((Resource) CityRules.getEntry(8, (Node) node.slots[4]), (Node) node.slots[10]);
                return;
            case 172:
                initView(node);
                action4 = (Node) CityRules.getEntry(20, (Node) node.slots[4]);
                setParent(action4, (Node) node.slots[11]);
                // A null slots[10] only skips the previous link; the parent link is always set.
                if ((Node) node.slots[10] != null) {
                    setPrev(action4, (Node) node.slots[10]);
                }
                boolean b3;
                // The child-19 node is set active exactly when this node's active field is 0.
                if (node.active == 0) {
                    b3 = true;
                } else {
                    b3 = false;
                }
                CityRules.setActive(b3, (Node) CityRules.getEntry(19, (Node) node.slots[4]));
                return;
            case 178:
                initView(node);
                setParent((Node) CityRules.getEntry(4, (Node) node.slots[4]), (Node) node.slots[10]);
                appendText((Resource) CityRules.getEntry(5, (Node) node.slots[4]), (Node) node.slots[10]);
                return;
            case 183:
                linkParent(node);
                gameNode = (Node) CityRules.getEntry(5, (Node) node.slots[4]);
                setParent(gameNode, (Node) node.slots[10]);
                setPrev(gameNode, (Node) node.slots[9]);
                return;
            case 187:
                action5 = (Node) ((Node) node.slots[2]).slots[0];
                node.slots[0] = (Resource) CityRules.getEntry(0, action5);
                // The count comes from the panel code: with codeForKind returning 3, children 1 to
                // 3 fill slots[1][0..2], and child 0 is stored separately in slots[0].
                int limit = 1 + codeForKind(CityRules.getPanelCode(node));
                for (int n1 = 1; n1 < limit; n1++) {
                    ((Resource[]) node.slots[1])[n1 - 1] = (Resource) CityRules.getEntry(n1, action5);
                }
                return;
            case 188:
                initView(node);
                linkNode = (Node) CityRules.getEntry(4, (Node) node.slots[4]);
                node.slots[18] = (Node) CityRules.getEntry(7, (Node) node.slots[4]);
                node.slots[26] = (Node) CityRules.getEntry(8, (Node) node.slots[4]);
                node.slots[20] = (Node) CityRules.getEntry(9, (Node) node.slots[4]);
                node.slots[21] = (Node) CityRules.getEntry(13, (Node) node.slots[4]);
                for (int n = 0; n < 3; n++) {
                    ((Picture[]) node.slots[15])[n] = (Picture) CityRules.getEntry(20 + n, (Node) node.slots[4]);
                    ((Resource[]) node.slots[16])[n] = (Resource) CityRules.getEntry(17 + n, (Node) node.slots[4]);
                    ((Resource[]) node.slots[17])[n] = (Resource) CityRules.getEntry(38 + n, (Node) node.slots[4]);
                }
                for (int n = 0; n < 12; n++) {
                    ((byte[][]) node.slots[10])[n] = (byte[]) CityRules.getEntry(23 + n, (Node) node.slots[4]);
                }
                node.slots[25] = (Node) CityRules.getEntry(11, (Node) node.slots[4]);
                node.slots[13] = (Node) CityRules.getEntry(12, (Node) node.slots[4]);
                node.slots[29] = (short[]) CityRules.getEntry(36, (Node) node.slots[4]);
                node.slots[22] = new Node((Node) CityRules.getEntry(35, (Node) node.slots[4]), 500, 162);
                node.slots[24] = new Node((Node) CityRules.getEntry(37, (Node) node.slots[4]), 800, 162);
                node.slots[14] = (Node) CityRules.getEntry(10, (Node) node.slots[4]);
                setParent((Node) CityRules.getEntry(5, (Node) node.slots[4]), (Node) node.slots[19]);
                node.slots[8] = (Node) CityRules.getEntry(3, (Node) node.slots[4]);
                initSlots((Resource[]) node.slots[17], 3, (Node) node.slots[8], 11, (Node) node.slots[19]);
                // setPrev on linkNode is deferred until the other slots are filled and initSlots
                // has run.
                setPrev(linkNode, (Node) node.slots[11]);
                return;
            case 193:
                // Kind 193 does no setup of its own; it sets up the node returned by getSourceNode
                // instead.
                activateRules(CityRules.getSourceNode(node));
                return;
            default:
                // Any kind without its own case falls through to resetState.
                CityRules.resetState(node);
                return;
        }
    }
}
