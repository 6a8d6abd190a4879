    // ---- sound and vibration ----

    // Reentrant lock around Player/Config access (the game thread and the event thread both touch
    // the players); every acquireLock() is paired with one decrementCounter().
    public static void acquireLock() {
        synchronized (lock) {
            Thread self = Thread.currentThread();
            while (Config.lockOwner != null && Config.lockOwner != self) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                }
            }
            Config.lockOwner = self;
            Config.lockDepth++;
        }
    }

    public static void decrementCounter() {
        synchronized (lock) {
            if (Config.lockDepth > 0 && Config.lockOwner == Thread.currentThread()) {
                Config.lockDepth--;
                if (Config.lockDepth == 0) {
                    Config.lockOwner = null;
                    lock.notifyAll();
                }
            }
        }
    }

    // Kind 158, before a built-in key action (keys 2, 4, 5, 7): the screen's clock stops while
    // the action runs.
    public static void acquireLock(Node screen) {
        setPaused(true, screen);
    }

    // Kind 158 key 2: one use of the allowance in counters[4] or counters[5] is spent.
    public static void decrementCounter(int counter, Node screen) {
        if (screen.counters[counter] > 0) {
            screen.counters[counter]--;
        }
    }

    // Format id of a sound entry: the byte that precedes its data.
    public static int getFormat(Node source) {
        return readByte(source);
    }

    // Kind-16 sound node: slots[0] the data, slots[1] the MIME type, slots[2] the Player. The data
    // is read as in readFields (int length, then the bytes); the Player is made at once.
    public static void prepareSound(Node source, Node sound) {
        sound.slots[0] = readBytes(readInt(source), source);
        startPlayer(sound);
    }

    // Creates and realizes the Player of a kind-16 sound node; false when the device refuses it.
    public static boolean startPlayer(Node sound) {
        try {
            byte[] data = (byte[]) sound.slots[0];
            if (data == null) {
                return false;
            }
            javax.microedition.media.Player player = javax.microedition.media.Manager.createPlayer(
                    new java.io.ByteArrayInputStream(data), (String) sound.slots[1]);
            player.realize();
            sound.slots[2] = player;
            return true;
        } catch (Throwable t) {
            sound.slots[2] = null;
            return false;
        }
    }

    // State of the sound's Player (Player.REALIZED 200, PREFETCHED 300, STARTED 400). With no
    // Player yet it reads 200, so the caller creates and prefetches one.
    public static int getPlayerState(Node sound) {
        Player player = (Player) sound.slots[2];
        if (player == null) {
            return 200;
        }
        return player.getState();
    }

    // Sound switched off in the settings (kind 189, flag 0 = off): no player is started.
    public static boolean isActiveState(Node settings) {
        return getSettings().flag == 0;
    }

    // The kind-189 settings node of this sound node is playing: its current sound's Player runs.
    public static boolean isPlaying(Node node) {
        Node sound = (Node) node.slots[0];
        if (sound == null || sound.kind != 16 || sound.slots[2] == null) {
            return false;
        }
        return ((Player) sound.slots[2]).getState() == 400;
    }

    // Stops the playing sound of a node and rewinds it.
    public static void stopSound(Node node) {
        acquireLock();
        stopPlayer(node);
        decrementCounter();
    }

    // Stops the Player of a sound handle (a channel node whose slots[0] is the kind-16 sound, or the
    // sound node itself) and rewinds it to the start.
    public static void stopPlayer(Object handle) {
        if (!(handle instanceof Node)) {
            return;
        }
        Node node = (Node) handle;
        Node sound = node.kind == 16 ? node : (node.slots.length > 0 && node.slots[0] instanceof Node ? (Node) node.slots[0] : null);
        if (sound == null || sound.kind != 16 || sound.slots[2] == null) {
            return;
        }
        try {
            Player player = (Player) sound.slots[2];
            if (player.getState() == 400) {
                player.stop();
            }
            player.setMediaTime(0);
        } catch (Throwable t) {
        }
    }

    // Binds the sound chosen from a group to a channel handle (handle.slots[0]); the old sound is
    // stopped first.
    public static void applyConfig(Config sound, Node handle) {
        if (handle == null || sound == null) {
            return;
        }
        if (handle.slots[0] != sound.node) {
            stopPlayer(handle);
            handle.slots[0] = sound.node;
        }
    }

    // Loop flag of a channel handle, kept in its flag.
    public static void setHandleFlag(boolean loop, Node handle) {
        if (handle != null) {
            handle.flag = (short) (loop ? 1 : 0);
        }
    }

    // Requests a (re)start of the handle's sound (states[0], cleared by updatePlayer on start) and
    // runs the player update at once.
    public static void refreshHandle(Node handle) {
        if (handle == null || handle.slots[0] == null) {
            return;
        }
        handle.states[0] = 1;
        try {
            Player player = (Player) ((Node) handle.slots[0]).slots[2];
            if (player != null) {
                player.setLoopCount(handle.flag != 0 ? -1 : 1);
            }
        } catch (Throwable t) {
        }
        updatePlayer(handle);
    }

    // A channel handle holds a sound whose Player exists.
    public static boolean isReadyOne(Node handle) {
        return handle != null && handle.slots[0] != null && ((Node) handle.slots[0]).slots[2] != null;
    }

    // Removes a sound node from the channel table of the settings' kind-9 node (slots[0] Node[4],
    // slots[1] the int stamps).
    public static void unlinkFrom(Node sound, Node channels) {
        Node[] table = (Node[]) channels.slots[0];
        for (int i = 0; i < table.length; i++) {
            if (table[i] == sound) {
                table[i] = null;
                ((int[]) channels.slots[1])[i] = 0;
            }
        }
    }

    // Disposes the sound channel of a kind-129 block: its Player is stopped and closed, the block's
    // sound node leaves the channel table, and the block keeps nothing.
    public static void freeChannel(Block block) {
        Object content = block.content;
        if (content instanceof Node && ((Node) content).kind == 16) {
            Node sound = (Node) content;
            acquireLock();
            try {
                unlinkFrom(sound, (Node) getSettings().slots[0]);
                if (sound.slots[2] != null) {
                    ((Player) sound.slots[2]).close();
                }
            } catch (Throwable t) {
            }
            sound.slots[2] = null;
            decrementCounter();
        }
        block.content = null;
        block.buffer = null;
        block.owner = null;
        block.mode = 0;
    }

