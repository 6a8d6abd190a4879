    // Called first by every Node constructor: sets the kind (nothing else assigns it) and sizes the
    // three arrays (slots, states, counters, in that order). flag and active stay 0.
    public static void initType(short kind, int nSlots, int nStates, int nCounters, Node node) {
        node.kind = kind;
        node.slots = new Object[nSlots];
        node.states = new short[nStates];
        node.counters = new int[nCounters];
        node.flag = 0;
        node.active = 0;
    }
