/**
 * 节点类，支持消息传递
 */
public class Node {

    // 节点属性
    public short flag;                 // 节点标记/数量
    public int[] counters;             // 数值数组
    public short active;               // 激活状态
    public short kind;                 // 节点类型ID
    public short[] states;             // 状态数组
    public Object[] slots;             // 子节点/数据插槽

    /**
     * 按节点类型处理消息
     * @param sender 发送者
     * @param message 消息码
     * @param param 消息参数
     * @return 是否已处理
     */
    public boolean handleMessage(Node sender, int message, int param) {
        // Dispatch by kind. Any kind that is not listed reports the message as not handled.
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
                // 转交给槽4中的节点
                return ((Node) slots[4]).handleMessage(sender, message, param);
            case 26:
            case 154:
                {
                    boolean handled;
                    // The node taken from slots[4] through getSlot gets the first chance.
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
                    // Only message -109 is consumed. Every other message returns false.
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
                    // The result from CityRules is returned unchanged. This branch only adds a
                    // side effect, for message -127 from a kind 93 sender.
                    if (message == -127 && sender instanceof Node && CityRules.isKindOf(sender.kind, (short) 93)) {
                        // The cast to byte keeps only the low 8 bits, so a stored 255 also
                        // compares equal to -1 here.
                        if ((byte) sender.states[4] == -1) {
                            Node target = (Node) slots[6];
                            boolean enabled;
                            // Only param 1 enables the target. Every other value disables it.
                            if (param == 1) {
                                enabled = true;
                            } else {
                                enabled = false;
                            }
                            target.setEnabled(enabled);
                        }
                    } else if (message == -111 && param == 1) {
                        // For message -111 with param 1, the return value of selectItem replaces
                        // the earlier result, but only when the found child's states[4] byte is
                        // not -1.
                        Node child = CityRules.getChild(sender.counters[2], sender);
                        if ((byte) child.states[4] != -1) {
                            handled = selectItem((byte) child.states[10]);
                        }
                    }
                    return handled;
                }
            case 69:
                // Short-circuit order: a null slots[10] skips straight to CityRules, and CityRules
                // is asked only when slots[10] did not handle the message.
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
                // Same pattern as kind 69, but with slots[15] and the ActionHandler fallback.
                if ((Node) slots[15] != null && ((Node) slots[15]).handleMessage(sender, message, param) || CityRules.handleMessage(sender, message, param, this)) {
                    return true;
                }
                return false;
            case 115:
                // A null slots[15] skips the send. CityRules is asked only when the send returns
                // false.
                if ((Node) slots[15] != null && CityRules.sendMessage(sender, message, param, (Node) slots[15]) || CityRules.handleMessage(sender, message, param, this)) {
                    return true;
                }
                return false;
            case 131:
                {
                    boolean handled = CityRules.handleMessage(sender, message, param, this);
                    if (message == -127 && param == 1) {
                        int childId = ((Node) slots[13]).counters[2];
                        // A childId of -1 means nothing is selected. Because states[0] != 0 is
                        // already required here, applyChoice always receives true.
                        if (childId != -1 && sender == CityRules.getChild(childId, (Node) slots[13]) && states[0] != 0) {
                            CityRules.applyChoice(childId, states[0] != 0, this);
                        }
                    }
                    return handled;
                }
            case 143:
                if (message == 1) {
                    // 切换状态8
                    int toggled;
                    // Any nonzero states[8] becomes 0 and 0 becomes 1. The message is forwarded to
                    // slots[4] whether or not it was 1.
                    if (states[8] == 0) {
                        toggled = 1;
                    } else {
                        toggled = 0;
                    }
                    states[8] = (short) toggled;
                }
                // Every kind in this group relies on slots[4] holding a Node, which is cast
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
                    // The fallback assignment runs only if CityRules did not handle the message.
                    // It then reports the message as handled.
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
                            // Each item owns four consecutive entries in slots[10], and the fourth
                            // one is loaded here. For example, counters[7] = 2 gives index 2 * 4 +
                            // 3 = 11.
                            CityRules.loadSprite(((byte[][]) slots[10])[counters[7] * 4 + 3], ((Picture[]) slots[15])[counters[7]]);
                            CityRules.reset((Node) slots[25]);
                            // Message 1 with param 0 and message 1 with param 2 each check the
                            // other flag before activating slots[8]. Activation therefore happens
                            // only once both sides have cleared.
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
                // A move starts only when both states[0] and states[3] are 0, so it cannot start
                // while a previous move is running. states[0] is set to 1 below and is cleared
                // only by message 1 with param 2.
                if (message == -125 && states[0] == 0 && states[3] == 0) {
                    int selected = ((Node) slots[8]).counters[2];
                    if (selected != counters[7]) {
                        // 从当前位置移动到新选中的位置
                        CityRules.setVisible(false, (Node) slots[13]);
                        int[] from = new int[2];
                        int[] xs = (int[]) slots[27];
                        // The start point must be read from counters[7] before counters[7] is
                        // overwritten with the new selection further down; otherwise the move
                        // would run from the target to itself.
                        int current = counters[7];
                        from[0] = xs[current];
                        from[1] = ((int[]) slots[28])[current];
                        int[] to = new int[2];
                        to[0] = ((int[]) slots[27])[selected];
                        to[1] = ((int[]) slots[28])[selected];
                        // Keyframe 0 sits at time 0 and keyframe 1 at time 500. The timer below is
                        // given 500 in counters[1], so it runs for the same span as the animation.
                        CityRules.storeValue(0, (short) 0, from, (short[]) slots[29]);
                        CityRules.storeValue(1, (short) 500, to, (short[]) slots[29]);
                        CityRules.activate(CityRules.getScreen());
                        states[0] = 1;
                        ((Node) slots[22]).counters[1] = 500;
                        Node timer = (Node) slots[22];
                        timer.slots[0] = (Node) slots[1];
                        timer.counters[0] = 1;
                        CityRules.startTimer((Node) slots[22]);
                        // counters[7] takes the new index only after both coordinate pairs have
                        // been read.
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
                    // With no node in slots[1], the message is rejected before slots[0] is looked
                    // at.
                    if ((Node) slots[1] == null) {
                        handled = false;
                    } else {
                        Node target = (Node) slots[0];
                        // Param 2 finishes with false and param 1 finishes with true. Both then
                        // clear the target and slots[6]. Other params leave the target unchanged.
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
                        // The return value depends only on the send to slots[1], not on the finish
                        // step above.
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
     * 按类型构造带表格数据的节点
     * @param data 原始数据
     * @param block 表格对象
     * @param type 节点类型
     */
    public Node(Node data, Surface block, int type) {
        // Any type not listed here is built as kind 184 with its own slot and state sizes.
        switch (type) {
            case 153:
                CityRules.initType((short)153, 7, 7, 0, this);
                CityRules.initFromTable(data, block, this);
                break;
            case 64:
                CityRules.initType((short)64, 4, 9, 0, this);
                CityRules.initFromTable(data, block, this);
                break;
            case 85:
                CityRules.initType((short)85, 4, 7, 0, this);
                CityRules.initFromTable(data, block, this);
                break;
            case 58:
                CityRules.initType((short)58, 4, 14, 0, this);
                CityRules.initFromTable(data, block, this);
                break;
            case 144:
                CityRules.initType((short)144, 4, 14, 0, this);
                CityRules.initFromTable(data, block, this);
                break;
            default:
                CityRules.initType((short)184, 4, 5, 0, this);
                CityRules.initFromTable(data, block, this);
                break;
        }
    }

    /**
     * 带资源的节点构造
     * @param owner 所属节点
     * @param palette 调色板对象
     * @param resource 资源对象
     * @param state1 状态1
     * @param state2 状态2
     * @param state3 状态3
     * @param state4 状态4
     * @param gender 样式值
     */
    public Node(Node owner, Palette palette, Resource resource, short state1, short state2, short state3, short state4, byte gender) {
        CityRules.initType((short)106, 6, 9, 1, this);
        CityRules.initStates(this);
        states[7] = 1;
        CityRules.setOwner(owner, this);
        CityRules.initBounds(state1, state2, state3, state4, this);
        CityRules.setPalette(palette, this);
        CityRules.setResource(resource, this);
        CityRules.setGender(gender, this);
    }

    /**
     * 按类型构造节点，多数类型从原始数据复制内容
     * @param data 原始数据
     * @param type 类型标识
     */
    public Node(Node data, int type) {
        switch (type) {
            case 1:
                CityRules.initType((short)1, 3, 0, 0, this);
                break;
            case 72:
                CityRules.initType((short)72, 4, 0, 0, this);
                // Slots 1 to 3 are cleared and then filled again with fresh arrays, so nothing
                // from setupNode is kept.
                slots[3] = null;
                slots[1] = null;
                slots[2] = null;
                slots[3] = new int[12][];
                slots[1] = new Resource[5];
                slots[2] = new Resource[4];
                // 初始化索引映射
                for (byte b = 0; b < 12; b++) {
                    ((int[][])slots[3])[b] = new int[2];
                    // Only element 0 of each of the 12 entries in data.slots[3] is read, so data
                    // must hold at least 12 entries.
                    CityRules.setValueAt(b, ((int[][])data.slots[3])[b][0], this);
                }
                break;
            case 42:
                CityRules.initType((short)42, 9, 0, 2, this);
                slots[1] = null;
                // The capacity is fixed at 300. A cell count from getCellCount above 300 would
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
                // Each Condition gets its own code, and the codes do not follow slot order.
                slots[0] = new Node(109);
                // 复制Cell数组
                for (int i = 0; i < flag; i++) {
                    ((Cell[])slots[1])[i] = new Cell(((Cell[])data.slots[1])[i], 2);
                }
                break;
            case 49:
                CityRules.initType((short)49, 14, 11, 0, this);
                CityRules.initLayout(this);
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
            // The default label sits in the middle of the switch, but it still applies only to
            // types not matched by any case. Those are built as kind 173.
            default:
                CityRules.initType((short)173, 4, 7, 0, this);
                CityRules.initStates(this);
                states[4] = -1;
                CityRules.setOwner(data, this);
                break;
            case 162:
                CityRules.initType((short)162, 3, 0, 2, this);
                // This passes -1 where the three-argument constructor passes its x value.
                CityRules.initNode(data, -1, this);
                break;
            case 122:
                CityRules.initType((short)122, 1, 0, 3, this);
                // -1 in all three counters marks them as unset.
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
                // 复制状态数组
                slots[0] = new boolean[45];
                // data.slots[0] must hold at least 45 flags, and they are copied one by one into a
                // new array.
                for (int k = 0; k < 45; k++) {
                    ((boolean[])slots[0])[k] = ((boolean[])data.slots[0])[k];
                }
                Node creator = CityRules.getCreator();
                ((Node)slots[6]).counters[0] = CityRules.isComplete(creator) ? 8 : CityRules.getStat(2, creator);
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
                CityRules.initView(this);
                slots[5] = data;
                counters[1] = 16384;
                counters[0] = 131072;
                slots[6] = new Node(176);
                // The tile marking happens only when the main root's flag is 0.
                if (CityRules.getRoot().flag == 0) {
                    // 标记目标的原位置和当前位置
                    Node view = (Node) CityRules.getCity().slots[6];
                    Node target = (Node) view.slots[5];
                    Cell pos = CityRules.getPosition(target);
                    int x = CityRules.getX(pos);
                    int y = CityRules.getY(pos);
                    // The old position is marked with true and the new one with false, both on the
                    // layer in the view's slots[6].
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
                // slots[2] is built with the creator's index, and slots[3] holds three more nodes
                // with indexes 0 to 2. All of them share the same copied root and data.
                slots[2] = new Node(CityRules.getIndex(CityRules.getCreator()), (Node) slots[0], (Node) slots[1], true);
                for (int k = 0; k < 3; k++) {
                    ((Node[])slots[3])[k] = new Node(k, (Node) slots[0], (Node) slots[1], true);
                }
                break;
        }
    }

    /**
     * 实体节点构造
     * @param id 实体ID
     * @param data 原始数据
     * @param owner 所属节点
     * @param isIncr 是否创建附加节点并初始化状态定时器
     */
    public Node(int id, Node data, Node owner, boolean isIncr) {
        // This uses the same kind and layout as type 155 in the copy constructor, but starts from
        // empty state instead of copying.
        CityRules.initType((short)155, 11, 0, 1, this);
        slots[10] = null;
        slots[0] = null;
        counters[0] = id;
        // With isIncr false, slots[2] stays null and the counter of the slots[6] node is never set
        // here.
        slots[2] = isIncr?new Node(42):null;
        slots[4] = owner;
        slots[1] = data;
        slots[8] = new Node(15);
        slots[9] = new Node(15);
        slots[7] = new Node(15);
        slots[6] = new Node(142);
        slots[10] = new int[4];
        slots[3] = new Node(72);
        // 清空状态数组
        slots[0] = new boolean[45];
        // The loop sets every flag to false explicitly, whatever setupNode left behind.
        for (int k = 0; k < ((boolean[])slots[0]).length; k++) {
            ((boolean[])slots[0])[k] = false;
        }
        // 初始化状态定时器
        if (isIncr) {
            Node creator = CityRules.getCreator();
            ((Node)slots[6]).counters[0] = CityRules.isComplete(creator) ? 8 : CityRules.getStat(2, creator);
        }
        // 重置特效槽
        for (int k = 0; k < 4; k++) {
            ((int[])slots[10])[k] = 0;
        }
    }

    /**
     * 获取父节点
     * @return 父节点
     */
    public Node getParent() {
        // getParent and getOwner both return slots[1].
        return (Node)slots[1];
    }

    /**
     * 跨节点构造
     * @param data 原始数据
     * @param x 传给初始化的值
     * @param y 未使用
     */
    public Node(Node data, int x, int y) {
        // y is never read. This builds the same kind 162 node as the copy constructor, but passes
        // x through instead of -1.
        CityRules.initType((short)162, 3, 0, 2, this);
        CityRules.initNode(data, x, this);
    }

    /**
     * 带两个开关的节点构造
     * @param parent 父节点
     * @param isActive 是否激活
     * @param isFlagged 标记值
     */
    public Node(Node parent, boolean isActive, boolean isFlagged) {
        CityRules.initType((short)23, 3, 0, 0, this);
        slots[2] = null;
        slots[0] = null;
        slots[1] = parent;
        // Each boolean is stored as 1 or 0.
        active = (short) (isActive ? 1 : 0);
        flag = (short) (isFlagged ? 1 : 0);
        slots[2] = new Node[3];
        slots[0] = new Node[3];
    }

    /**
     * 资源列表节点构造
     * @param resource 要复制的资源
     * @param nodes 节点数组
     * @param value 初始值
     * @param extra 未使用
     */
    public Node(Resource resource, Node[] nodes, int value, int extra) {
        CityRules.initType((short)98, 2, 0, 2, this);
        slots[0] = null;
        // The resource is passed through the Resource constructor into a new object, while the
        // nodes array is stored as given.
        slots[1] = new Resource(resource, 0);
        counters[0] = value;
        slots[0] = nodes;
    }

    /**
     * 获取所属节点
     * @return 槽1中的节点
     */
    public Node getOwner() {
        return (Node)slots[1];
    }

}
