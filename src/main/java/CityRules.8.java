import javax.microedition.lcdui.Image;

public final class CityRules {

   public static void drawTileRun(Surface surface, Resource text, short x, short y, int start,
                                  int count, Config config) {
      Node font = config.source;
      Surface table = config.table;
      int remaining = count;
      // A count of zero draws nothing; a negative count means "to the end of the text", measured
      // from start.
      if(count == 0) {
         return;
      }
      if(count < 0) {
         remaining = getLength(text.bytes) - start;
      }

      int pos = start;
      boolean first = true;
      // Fonts with a version above 3 carry kerning pairs
      if(((byte[])font.slots[0])[0] > 3) {
         int next = start + 1;
         byte raw = text.bytes[start];
         boolean last;
         // The last flag tells filterChar that this byte ends the run, which can change how it is
         // mapped.
         if(remaining == 1) {
            last = true;
         } else {
            last = false;
         }

         byte current = filterChar(raw, last, font);
         // Each pass draws the previous glyph, so the kerning offset between it and the next glyph
         // can be added before the next is placed; the final glyph is drawn after the loop.
         for(; remaining > 1; remaining--) {
            byte previous = current;
            int readPos = next;
            next++;
            byte nextRaw = text.bytes[readPos];
            boolean nextLast;
            if(remaining == 2) {
               nextLast = true;
            } else {
               nextLast = false;
            }

            byte following = filterChar(nextRaw, nextLast, font);
            current = following;
            // A filtered byte of 0 is skipped, and a glyph index of 255 means the font has no
            // glyph for it; neither moves x.
            if(previous != 0) {
               int glyph = lookupIndex(previous, font);
               if(glyph != 255) {
                  x = drawFrame(table, surface, glyph, x, y, first, font);
                  first = false;
                  // The kerning lookup uses the raw filtered following byte even if that byte
                  // itself turns out to be skipped.
                  int kerning = CityRules.findIndex((short)previous, (short)following, font);
                  if(kerning != -1) {
                     x += ((Node[])font.slots[1])[kerning].flag;
                  }
               }
            }
         }

         if(current != 0) {
            int glyph = lookupIndex(current, font);
            if(glyph != 255) {
               drawFrame(table, surface, glyph, x, y, first, font);
               return;
            }
         }
      } else {
         // The do-while runs at least once, so remaining must be positive here; the zero case
         // already returned above.
         do {
            int readPos = pos;
            pos++;
            byte raw = text.bytes[readPos];
            boolean last;
            if(remaining == 1) {
               last = true;
            } else {
               last = false;
            }

            byte current = filterChar(raw, last, font);
            if(current != 0) {
               int glyph = lookupIndex(current, font);
               if(glyph != 255) {
                  x = drawFrame(table, surface, glyph, x, y, first, font);
                  first = false;
               }
            }
         } while(--remaining != 0);
      }
   }

   /**
    * Re-checks the cells just outside the top, bottom, right and left edges of a size-by-size
    * square whose corner is (x, y) and which extends toward smaller x and y. Where the terrain
    * wants an edge item but none is present it adds one, where one is present but unwanted it
    * removes it, and either change recurses on that single cell so its own surroundings are
    * re-evaluated.
    */
   public static void updateEdges(int x, int y, int size, Node map) {
      Node terrain = (Node)map.slots[4];
      for(int step = 0; step < size; step++) {
         int topX = x - step;
         int topY = y + 1;
         boolean wanted = CityRules.isAreaFree(topX, topY, terrain);
         boolean present = isCellOk(topX, topY, map);
         if(wanted && !present) {
            CityRules.addItem((byte)36, topX, topY, true, map);
            // The recursion stops only because a cell that was just fixed then matches, so wanted
            // and present must agree after addItem or applyPair.
            updateEdges(topX, topY, 1, map);
         } else if(!wanted && present) {
            applyPair(topX, topY, 1, map);
            updateEdges(topX, topY, 1, map);
         }

         int bottomX = x - step;
         int bottomY = y - size;
         boolean wantedBottom = CityRules.isAreaFree(bottomX, bottomY, terrain);
         boolean presentBottom = isCellOk(bottomX, bottomY, map);
         if(wantedBottom && !presentBottom) {
            CityRules.addItem((byte)36, bottomX, bottomY, true, map);
            updateEdges(bottomX, bottomY, 1, map);
         } else if(!wantedBottom && presentBottom) {
            applyPair(bottomX, bottomY, 1, map);
            updateEdges(bottomX, bottomY, 1, map);
         }
      }

      for(int step = 0; step < size; step++) {
         int rightX = x + 1;
         int rightY = y - step;
         boolean wanted = CityRules.isAreaFree(rightX, rightY, terrain);
         boolean present = isCellOk(rightX, rightY, map);
         if(wanted && !present) {
            CityRules.addItem((byte)36, rightX, rightY, true, map);
            updateEdges(rightX, rightY, 1, map);
         } else if(!wanted && present) {
            applyPair(rightX, rightY, 1, map);
            updateEdges(rightX, rightY, 1, map);
         }

         int leftX = x - size;
         int leftY = y - step;
         boolean wantedLeft = CityRules.isAreaFree(leftX, leftY, terrain);
         boolean presentLeft = isCellOk(leftX, leftY, map);
         if(wantedLeft && !presentLeft) {
            CityRules.addItem((byte)36, leftX, leftY, true, map);
            updateEdges(leftX, leftY, 1, map);
         } else if(!wantedLeft && presentLeft) {
            applyPair(leftX, leftY, 1, map);
            updateEdges(leftX, leftY, 1, map);
         }
      }
   }

   public static void paintClipped(Surface surface, Node node) {
      // The render origin is shifted by the node's position minus its scroll offset and shifted
      // back at the end, so both setRender calls must stay paired.
      short offsetX = (short)(node.states[0] - node.states[5]);
      short offsetY = (short)(node.states[1] - node.states[6]);
      addDelta(offsetX, offsetY, surface);
      // When clipping is on, the drawable area is the intersection of the current clip (converted
      // to untranslated coordinates) and the node's own rectangle. For example, a clip spanning 0
      // to 100 and a node spanning 80 to 150 give a width of 20.
      if(node.states[3] != 0) {
         short clipX = (short)(surface.clipX - surface.offsetX);
         short clipY = (short)(surface.clipY - surface.offsetY);
         short clipWidth = surface.clipWidth;
         short clipHeight = surface.clipHeight;
         short nodeX = node.states[5];
         short left = nodeX;
         short nodeY = node.states[6];
         short top = nodeY;
         short nodeWidth = node.states[2];
         int clipRight = clipX + clipWidth;
         int right = nodeX + nodeWidth;
         int clipBottom = clipY + clipHeight;
         int bottom = nodeY + node.active;
         if(clipX > nodeX) {
            left = clipX;
         }

         if(clipY > nodeY) {
            top = clipY;
         }

         if(clipRight < right) {
            right = clipRight;
         }

         if(clipBottom < bottom) {
            bottom = clipBottom;
         }

         short width = (short)(right - left);
         short height = (short)(bottom - top);
         // An empty intersection skips drawing the children entirely, and the old clip is restored
         // only after they are drawn.
         if(width > 0 && height > 0) {
            CityRules.setClip(left, top, width, height, surface);
            drawChildren(surface, node);
            CityRules.setClip(clipX, clipY, clipWidth, clipHeight, surface);
         }
      } else {
         drawChildren(surface, node);
      }

      addDelta((short)(-offsetX), (short)(-offsetY), surface);
   }

   public static void linkNeighbours(Node node) {
      switch(node.kind) {
      case 7:
      case 41:
      case 56:
      case 90:
      case 100:
      case 103:
      case 119:
      case 126:
      case 128:
      case 132:
      case 149:
      case 157:
      case 181: {
         // These kinds only forward to an inner node; a missing slot 5 is first filled from the
         // root's slot 4.
         if((Node)node.slots[5] == null) {
            Node fallback = (Node)CityRules.getRoot().slots[4];
            node.slots[5] = fallback;
         }

         short kind = node.kind;
         Node target;
         if(kind != 90) {
            if(kind != 149) {
               if(kind != 126) {
                  if(kind != 56) {
                     target = (Node)node.slots[8];
                  } else {
                     target = (Node)node.slots[26];
                  }
               } else {
                  Node chosen;
                  if(((Node)node.slots[25]).counters[1] > 0) {
                     chosen = (Node)node.slots[25];
                  } else {
                     chosen = (Node)node.slots[33];
                  }
                  target = chosen;
               }
            } else {
               target = (Node)node.slots[10];
            }
         } else {
            target = (Node)node.slots[20];
         }

         linkNeighbours(target);
         return;
      }
      default: {
         // The node resolved from this one replaces the root's slot 4. Both chains are walked up
         // to the top so that insertAt receives the difference in depth between the new node and
         // the old one; each walk counts the starting node itself.
         Node rootNode = CityRules.getRoot();
         Node replacement = resolveTarget(node);
         Node previous = (Node)rootNode.slots[4];
         rootNode.slots[4] = replacement;
         Node cursor = replacement;
         int newDepth = 0;
         do {
            newDepth++;
            cursor = cursor.getParent();
         } while(cursor != null);

         int replacementDepth = newDepth;
         Node oldCursor = previous;
         int oldDepth = 0;
         do {
            oldDepth++;
            oldCursor = oldCursor.getParent();
         } while(oldCursor != null);

         CityRules.insertAt(previous, replacement, replacementDepth - oldDepth);
         return;
      }
      }
   }

   /**
    * Splits amount among the members of the given type, each capped at its bonus, and returns how
    * much was handed out, which can be less than amount when capacity runs out. Nothing is
    * assigned when either total or amount is zero or negative.
    */
   public static int distributeAmount(byte type, int amount, Node node) {
      int total = accumulateCost(type, node);
      int assigned = 0;
      int left = amount;
      if(total > 0 && amount > 0) {
         Node members = selectChild(type, node);
         // If amount covers the total, members are filled up to full capacity in order. Otherwise
         // each member first gets the same percentage of its capacity. For example, 50 over a
         // total of 200 gives 25 percent, so a member with a bonus of 40 gets 10.
         int percent = amount * 100 / total;
         if(percent >= 100) {
            while(CityRules.hasMore(members) && left > 0) {
               Cell cell = nextItem(members);
               int capacity = getBonus(cell.type, cell.level);
               int share = left;
               if(capacity < left) {
                  share = capacity;
               }

               assigned += share;
               left -= share;
               // allocated is a short, so shares above its range would wrap.
               cell.allocated = (short)share;
            }
         } else {
            while(CityRules.hasMore(members) && left > 0) {
               Cell cell = nextItem(members);
               int capacity = percent * getBonus(cell.type, cell.level) / 100;
               int share = left;
               if(capacity < left) {
                  share = capacity;
               }

               assigned += share;
               left -= share;
               cell.allocated = (short)share;
            }

            // Hand out what is left to members that still have room
            Node rest = selectChild(type, node);
            while(CityRules.hasMore(rest) && left > 0) {
               Cell cell = nextItem(rest);
               int room = getBonus(cell.type, cell.level) - cell.allocated;
               int share = left;
               if(room < left) {
                  share = room;
               }

               assigned += share;
               left -= share;
               cell.allocated = (short)(share + cell.allocated);
            }
         }
      }

      return assigned;
   }

   private static boolean canPlace(byte type, Node node) {
      // For type 11, every required unit of the node's value must be found in the current pool,
      // and each one found is removed as it is checked. A failure partway through therefore leaves
      // the earlier removals in place.
      if(type == 11) {
         if(isNotMarker(node)) {
            Resource pool = CityRules.bufferOf(CityRules.currentBufferId());
            int value = getTextHeight(node);
            int count = CityRules.countOf(node);
            for(int i = 0; i < count; i++) {
               int found = indexOf(value, pool);
               if(found < 0) {
                  return false;
               }

               CityRules.removeChildAt(found, pool);
            }
         }

         return true;
      }

      if(type == 10) {
         // Type 10 fails only when the node is ready and its counter 23 exceeds the owner's
         // counter 0.
         if(isReady(node) && CityRules.getCounter(23, node) > CityRules.ownerOf(CityRules.getCity()).counters[0]) {
            return false;
         }

         return true;
      }

      if(type >= 0 && type <= 4) {
         int required = CityRules.getRequirement(type, node);
         boolean allowed;
         if(type == 10) {
            // A requirement of -127 means there is no requirement. The type == 10 branch here
            // cannot be reached because type is between 0 and 4.
            if(-127 != required && required > CityRules.ownerOf(CityRules.getCity()).counters[0]) {
               allowed = false;
            } else {
               allowed = true;
            }
         } else if(-127 != required && required > getStat(type, CityRules.statsOf(CityRules.getCity()))) {
            allowed = false;
         } else {
            allowed = true;
         }

         return allowed;
      }

      int required = getStatValue(type, node);
      if(-127 != required && required > getStat(type, CityRules.statsOf(CityRules.getCity()))) {
         return false;
      }

      return true;
   }

   public static void setActive(boolean active, Node node) {
      // Does nothing when the state is unchanged, so repeated calls with the same value do not
      // re-run the side effects.
      if(node.states[7] != (active?1:0)) {
         node.states[7] = (short)(active?1:0);
         if(active) {
            CityRules.setSelection(node.counters[1], true, node);
            // slots[8] must already hold a short array of at least two entries; it receives the
            // node's current size.
            short[] size = (short[])node.slots[8];
            short[] pair = makePair(CityRules.getWidth(node), CityRules.getHeight(node));
            size[0] = pair[0];
            size[1] = pair[1];
            if(node.kind != 50) {
               return;
            }

            checkFlag(-47, (Action)((Node)node.slots[10]).slots[11]);
            refreshSource((Node)((Node)CityRules.getRoot().slots[10]).slots[9]);
            return;
         }

         if(node.kind != 50) {
            return;
         }

         CityRules.sendMessage(node, 2, 0, (Node)CityRules.getRoot().slots[4]);
      }
   }

   /**
    * The read order from source is fixed and must match the stored layout: the state, two parts,
    * the bar, two flags, then the count, capacity, extra short and count children.
    */
   private static void initBuilding(Node source, Node target) {
      readState2(source, target);
      Node firstPart = (Node)CityRules.readObject((byte)14, true, false, source);
      target.slots[5] = firstPart;
      Node secondPart = (Node)CityRules.readObject((byte)14, true, false, source);
      target.slots[6] = secondPart;
      Node bar = (Node)CityRules.readObject((byte)12, true, false, source);
      target.slots[7] = bar;
      short vertical = (short)(readBoolean(source)?1:0);
      target.states[7] = vertical;
      short centered = (short)(readBoolean(source)?1:0);
      target.states[8] = centered;
      int count = CityRules.readInt(source);
      target.counters[1] = count;
      int capacity = CityRules.readInt(source);
      target.counters[0] = capacity;
      short extra = CityRules.readShort(source);
      target.states[9] = extra;
      // The child array is sized by capacity but filled up to count, so count must not exceed
      // capacity or the fill throws.
      target.slots[4] = new Node[target.counters[0]];

      for(int i = 0; i < target.counters[1]; i++) {
         Node child = (Node)CityRules.readObject((byte)-58, true, false, source);
         ((Node[])target.slots[4])[i] = child;
      }

      refreshLayout(target);
   }

   /**
    * Mode 0 only marks the building as done, and mode 1 takes its target's position and direction
    * directly. Any other mode accepts the target only when both the target cell and the cell ahead
    * of it are free.
    */
   public static void updateProgress(Building building) {
      byte mode = building.mode;
      if(mode != 0) {
         if(mode != 1) {
            Node target = building.target;
            byte direction = (byte)target.flag;
            short targetX = getDefaultValue(target);
            short targetY = getTimerValue(target);
            int keepDirection;
            if(2 == (byte)target.active) {
               keepDirection = 1;
            } else {
               keepDirection = 0;
            }

            short[] ahead = CityRules.unpackCoords(neighbor(direction, targetX, targetY));
            Node map = (Node)CityRules.ownerOf(CityRules.getCity()).slots[5];
            boolean relaxed;
            // After more than 40 failed attempts the check on the target cell itself is relaxed;
            // the counter resets on success.
            if(building.attempts > 40) {
               relaxed = true;
            } else {
               relaxed = false;
            }

            if(isFree(targetX, targetY, relaxed, map) && isFree(ahead[0], ahead[1], false, map)) {
               building.attempts = 0;
               building.targetX = targetX;
               building.targetY = targetY;
               building.direction = direction;
               building.step = 0;
               building.found = true;
               building.done = true;
               return;
            }

            building.found = false;
            building.step = 0;
            if(keepDirection != 0) {
               building.direction = direction;
            }

            building.attempts++;
            return;
         }

         building.targetX = getDefaultValue(building.target);
         building.targetY = getTimerValue(building.target);
         building.direction = (byte)building.target.flag;
         building.step = 0;
         building.found = true;
         building.done = true;
         return;
      }

      building.done = true;
   }

   /**
    * Dispatches on the node kind. Kind 42 resets the cell and decrements counter 1 without going
    * below 0. Kind 129 activates a type-14 item for locked cells, kind 155 recurses into two child
    * nodes, kind 71 fills the cell's region, and any other kind recurses into the stats node and
    * then adjusts all five stats.
    */
   public static void updateTile(Cell cell, Node node) {
      short kind = node.kind;
      if(kind != 42) {
         if(kind != 129) {
            if(kind != 155) {
               if(kind != 71) {
                  updateTile(cell, CityRules.statsOf(node));
                  for(int stat = 0; stat < 5; stat++) {
                     Node stats = CityRules.statsOf(node);
                     Node values = (Node)node.slots[0];
                     adjustStat((byte)stat, CityRules.lookupValue(getKind(cell), 7 + (byte)stat, values), stats);
                  }

                  return;
               }

               fillRegion(cell.x, cell.y, getCategory(cell), false, node);
               return;
            }

            updateTile(cell, (Node)node.slots[4]);
            updateTile(cell, (Node)node.slots[2]);
            return;
         }

         Item item = (Item)node.slots[3];
         if(item.kind != 14) {
            return;
         }

         if(isLocked(cell)) {
            CityRules.activateItem(item);
         }

         return;
      }

      cell.timer = 0;
      cell.progress = 0;
      if(node.counters[1] > 0) {
         node.counters[1] = node.counters[1] - 1;
      }
   }

   public static void setValue(Node list, int spacing, int selection) {
      Node content = getChild(0, list);
      Node frame = getChild(1, list);
      Node firstPart = getChild(0, frame);
      Node secondPart = getChild(1, frame);
      short width = CityRules.getWidth(list);
      short height = CityRules.getHeight(list);
      // 18 pixels of the list height are kept free for the frame.
      int available = height - 18;
      short frameHeight = CityRules.getHeight(frame);
      list.slots[5] = secondPart;
      list.slots[6] = firstPart;
      attachContent(content, list);
      int count = list.counters[1];
      // The height of row 0 is used for every row, so rows are assumed to be of equal height and
      // count must be at least 1.
      short rowHeight = CityRules.getHeight(CityRules.itemAt(0, list));
      // When the rows do not fit, the visible height is rounded down to whole rows after reserving
      // 10 more pixels. For example, with 100 available and a pitch of 20, (90 / 20) * 20 = 80,
      // and the frame is moved to the bottom.
      if(count * rowHeight + (count - 1) * spacing > available) {
         int pitch = rowHeight + spacing;
         available = (available - 10) / pitch * pitch;
         setPosition(CityRules.getX(frame), (short)(height - frameHeight), frame);
      }

      CityRules.setSize(width, (short)available, content);
      int offset = 0;

      for(int i = 0; i < count; i++) {
         Node row = CityRules.itemAt(i, list);
         setPosition((short)0, (short)offset, row);
         setContainer(content, row);
         offset += rowHeight + spacing;
      }

      refreshLayout(list);
      CityRules.scrollTo(selection, false, list);
   }

   public static Node createItem(int id, Action action) {
      Node item = null;
      Node links = (Node)((Node)CityRules.getRoot().slots[10]).slots[13];
      // -25 and -26 build the same node and differ only in the follow-up id (-27 or -28); -20 is
      // an alias for -22.
      if(id == -21) {
         item = new Node(14, 4653198, 20, 21, 0, 9, -45, 14);
      } else if(id != -25 && id != -26) {
         if(id == -22) {
            item = new Node(15, 5406885, 131);
         } else if(id == -20) {
            item = createItem(-22, action);
         } else if(id == -27) {
            CityRules.getRoot();
            // If the platform request does not succeed, a -53 message is returned in its place;
            // otherwise null is returned.
            if(!CityRules.requestPlatform(new Resource(appendBuyUri((Resource)links.slots[0]), 0), true, CityRules.getRoot())) {
               item = CityRules.createMessage(-53, action);
            }
         } else if(id == -28) {
            CityRules.getRoot();
            if(!CityRules.requestPlatform(new Resource(appendCaturi((Resource)links.slots[0]), 0), true, CityRules.getRoot())) {
               item = CityRules.createMessage(-53, action);
            }
         }
      } else {
         int target = -27;
         if(id == -26) {
            target = -28;
         }

         item = new Node(16, 4685967, target, -45, 18, 26);
      }

      // Ids not handled above return null.
      return item;
   }

   public static void refreshLayout(Node list) {
      if(list.counters[1] > 0) {
         Node viewport = CityRules.getViewport(list);
         Node content = CityRules.getParentNode(list);
         Node bar = (Node)list.slots[7];
         int overflow;
         // states[7] chooses a vertical layout and states[8] centring. The bar is centred only
         // when the content does not overflow it; otherwise it is aligned to the viewport.
         if(list.states[7] != 0) {
            if(getBottom(content) - CityRules.getY(viewport) > CityRules.getHeight(bar)) {
               overflow = 1;
            } else {
               overflow = 0;
            }
         } else if(getRight(content) - CityRules.getX(viewport) > CityRules.getWidth(bar)) {
            overflow = 1;
         } else {
            overflow = 0;
         }

         short barX = bar.states[5];
         short barY = bar.states[6];
         if(list.states[8] != 0 && overflow == 0) {
            if(list.states[7] != 0) {
               barY = (short)(-(CityRules.getHeight(bar) + CityRules.getY(viewport) - getBottom(content)) / 2);
            } else {
               barX = (short)(-(CityRules.getWidth(bar) + CityRules.getX(viewport) - getRight(content)) / 2);
            }
         } else if(list.states[7] != 0) {
            barY = CityRules.getY(viewport);
         } else {
            barX = CityRules.getX(viewport);
         }

         setOffset(barX, barY, bar);
      }

      updateScrollArrows(list);
      refreshStatus(list);
   }

   /**
    * Maps a code to a type. Several codes can share a type, 193 to 195 and 203 to 205 both map to
    * 0 to 2, and any unlisted code gives 40.
    */
   public static byte mapCodeToType(int code) {
      byte type = 40;
      if(193 <= code && code <= 195) {
         type = (byte)(0 + code - 193);
      } else if(97 == code) {
         type = 3;
      } else if(95 == code) {
         type = 5;
      } else if(100 == code) {
         type = 6;
      } else if(98 == code) {
         type = 4;
      } else if(196 <= code && code <= 202) {
         type = (byte)(7 + code - 196);
      } else if(code != 2 && code != 10 && code != 30 && code != 35) {
         if(code != 0 && code != 4 && code != 28 && code != 34) {
            if(code != 3 && code != 7 && code != 31 && code != 33) {
               if(code != 1 && code != 9 && code != 29 && code != 32) {
                  if(36 <= code && code <= 39) {
                     type = (byte)(20 + code - 36);
                  } else if(40 <= code && code <= 41) {
                     type = (byte)(18 + code - 40);
                  } else if(42 <= code && code <= 45) {
                     type = (byte)(24 + code - 42);
                  } else if(203 <= code && code <= 205) {
                     type = (byte)(0 + code - 203);
                  }
               } else {
                  type = 15;
               }
            } else {
               type = 16;
            }
         } else {
            type = 14;
         }
      } else {
         type = 17;
      }

      return type;
   }

   private static int computeScore(byte stat, Node node) {
      switch(stat) {
      case 5:
         return CityRules.getStatTotal(stat, node);
      case 6:
         // Stat 6 is a third of the total, truncated toward zero.
         return CityRules.getStatTotal(stat, node) / 3;
      case 7:
      case 8: {
         int total = 0;
         for(int i = 0; i < 3; i++) {
            int base;
            int percent;
            // For the member at the same index as slots[2], the values from slots[2] are used in
            // place of those from the array entry.
            if((Node)node.slots[2] != null && i == CityRules.getIndex((Node)node.slots[2])) {
               base = getStat((byte)5, (Node)node.slots[2]);
               percent = getScore(stat, (Node)((Node)node.slots[2]).slots[3]);
            } else {
               base = getStat((byte)5, ((Node[])node.slots[3])[i]);
               percent = getScore(stat, (Node)((Node[])node.slots[3])[i].slots[3]);
            }

            total += base * percent / 100;
         }

         return total;
      }
      default:
         // -1 marks a stat this method does not compute.
         return -1;
      }
   }

   public static void buildAppDescriptor(Node node) {
      Resource text = new Resource(0);
      CityRules.appendResource((Resource)CityRules.getEntry(6, (Node)node.slots[4]), text);
      Resource dot = new Resource(toBytes("."), 0);
      Resource version = new Resource((byte)1, 0);
      CityRules.appendResource(dot, version);
      CityRules.appendResource(new Resource((byte)21, 0), version);
      CityRules.appendResource(dot, version);
      CityRules.appendResource(new Resource((short)99, 0), version);
      Resource checked = new Resource(version, 0);
      // Mark the version when it differs from the one in the descriptor
      if(!CityRules.textEquals(checked, new Resource(CityRules.readProperty(toBytes("MIDlet-Version")), 0))) {
         CityRules.copyResource(toBytes("-Error"), checked);
      }

      CityRules.appendResource(checked, text);
      CityRules.appendResource((Resource)CityRules.getEntry(7, (Node)node.slots[4]), text);
      CityRules.setText((Node)node.slots[8], text, true);
      Node target = (Node)node.slots[10];
      setFlagRecursive(isOverCapacity((Node)node.slots[8]), target);
   }

   public static Resource formatNumber(int value) {
      Resource result = new Resource(0);
      int separator = 46;
      int suffix = 75;
      // Some settings use 44 instead of 46 as the separator, and setting 5 also uses 84 as the
      // suffix instead of 75.
      switch(((Node)((Node)CityRules.getRoot().slots[10]).slots[8]).active) {
      case 5:
         separator = 44;
         suffix = 84;
         break;
      case 9:
      case 11:
         separator = 44;
         break;
      default:
         break;
      }

      int magnitude = value;
      if(value < 0) {
         magnitude = -value;
      }

      // Values below 10000 in magnitude are printed as they are. Up to 99999, one decimal digit is
      // kept when the remainder has three digits; for example, 12345 gives 12, the separator, 3,
      // then the suffix. Remainders below 100 drop the decimal, and for negative values the
      // remainder carries a minus sign, so it is never three bytes long.
      if(magnitude < 10000) {
         CityRules.appendResource(new Resource(value, 0), result);
      } else {
         int absolute = value;
         if(value < 0) {
            absolute = -value;
         }

         if(absolute < 100000) {
            CityRules.appendResource(new Resource(value / 1000, 0), result);
            Resource remainder = new Resource(value % 1000, 0);
            if(getLength(remainder.bytes) == 3) {
               CityRules.appendChar(appendBytes((byte)separator), result);
               CityRules.appendChar(appendBytes(remainder.bytes[0]), result);
            }

            CityRules.appendChar(appendBytes((byte)suffix), result);
         } else {
            CityRules.appendResource(new Resource(value / 1000, 0), result);
            CityRules.appendChar(appendBytes((byte)suffix), result);
         }
      }

      return result;
   }

   public static void updateArea(Cell cell, boolean placed, Node map) {
      // An unplaced cell only goes into list 9. A placed cell first clears whatever overlaps its
      // footprint: primary overlapping items are removed through applyPair, and other items are
      // unlinked.
      if(!placed) {
         insertSorted(cell, (Node)map.slots[9]);
      } else {
         short cellX = cell.x;
         short cellY = cell.y;
         int size = getCategory(cell);

         for(int dx = 0; dx < size; dx++) {
            for(int dy = 0; dy < size; dy++) {
               int x = cellX - dx;
               int y = cellY - dy;
               Cell other = findItem(x, y, map);
               if(other != null) {
                  if(isPrimary(other)) {
                     applyPair(x, y, getCategory(other), map);
                  } else {
                     if(CityRules.isTracked(other)) {
                        removeItem(other, (Node)map.slots[2]);
                     }

                     CityRules.detach(other, (Node)map.slots[8]);
                  }
               }
            }
         }

         insertSorted(cell, (Node)map.slots[8]);
         if(CityRules.isTracked(cell) && isLocked(cell)) {
            insertSorted(cell, (Node)map.slots[7]);
         }
      }

      ((Node)map.slots[4]).flag = 1;
   }

   public static void initMainView(Node view) {
      CityRules.resetNode(view);
      view.states[4] = -1;
      view.slots[7] = new short[26];
      view.counters[1] = 0;
      view.states[9] = 1;
      view.states[10] = 0;
      view.slots[8] = new short[2];
      Node overlay = new Node(176);
      view.slots[6] = overlay;
      // The view becomes the shared root2 entry and also refers to itself through slots[4].
      currentNode.slots[0] = view;
      view.slots[4] = view;
      short[] rect = Cell.defaultRect;
      CityRules.setRect(rect[0], rect[1], rect[2], rect[3], view);
      CityRules.setProperty(22, 6, view);
      CityRules.setProperty(23, 6, view);
      CityRules.setProperty(20, 5, view);
      CityRules.setProperty(24, 5, view);
      CityRules.setProperty(25, 6, view);
   }
}
