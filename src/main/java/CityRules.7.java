import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class CityRules {

	public static void updateInfoPanel(int slot, byte shopId, Node state) {
		int arrowState;
		boolean hasSelection = true;
		int row = slot;
		int slot2 = slot * 2;

		Node activeTile = getCurrentTop();
		Node wallet = CityRules.getStats(CityRules.getRoot());
		boolean typeOne = isTypeOne(activeTile);
		boolean canBuy = canPlace(shopId, activeTile);

		int limitRaw = getStat((byte) 5, wallet);
		int itemLimit;
		int itemPrice;
		if (shopId == 5) {
			itemLimit = getStat(shopId, wallet);
			itemPrice = CityRules.getTileByte(14, activeTile);
		} else if (shopId == 10) {
			itemLimit = CityRules.getCityData(CityRules.getRoot()).counters[0];
			itemPrice = CityRules.getTileByte(23, activeTile);
		} else {
			itemLimit = getStat(shopId, wallet);
			if (shopId < 0 || shopId > 4) {
				itemPrice = getStatValue(shopId, activeTile);
			} else {
				itemPrice = CityRules.getBaseStat(shopId, activeTile);
			}
		}

		// Shop ids 0 to 9, other than 5, write their limit and price as indices into a table and
		// use rows shifted by 4. Every other id writes formatted text into the row equal to slot.
		if (shopId != 5 && shopId >= 0 && shopId <= 9) {
			Resource text21 = (Resource) state.slots[23];
			int itemPrice2 = lowerBound(text21, itemPrice);
			int itemLimit2 = lowerBound(text21, itemLimit);
			setAt((Node[]) state.slots[18], slot2 + 0, itemLimit2);
			setAt((Node[]) state.slots[18], slot2 + 1, itemPrice2);
			row = slot + 4;
		} else {
			Resource priceText;
			if (shopId != 5 && shopId != 10) {
				priceText = new Resource(itemPrice, 0);
			} else {
				priceText = formatNumber(itemPrice);
			}

			Resource limitText;
			if (shopId != 5 && shopId != 10) {
				CityRules.appendResource(appendBytes((byte) 37), priceText);
				if (limitRaw > 0) {
					// Multiplying by 100 and then dividing by 100 leaves the value unchanged,
					// apart from int overflow when itemLimit is very large.
					Resource wrapped = new Resource(itemLimit * 100 / 100, 0);
					CityRules.appendResource(appendBytes((byte) 37), wrapped);
					limitText = wrapped;
				} else {
					limitText = toBytes("0");
				}
			} else {
				limitText = formatNumber(itemLimit);
			}

			CityRules.setTarget(limitText, ((Node[]) state.slots[29])[slot2 + 0]);
			CityRules.setTarget(priceText, ((Node[]) state.slots[29])[slot2 + 1]);
		}

		if (typeOne) {
			if (canBuy) {
				arrowState = 1;
			} else {
				arrowState = 2;
			}
		} else if (canBuy) {
			arrowState = 1;
		} else if (CityRules.isTypeTwo(shopId, wallet)) {
			arrowState = 4;
		} else if (isBetter(shopId, wallet)) {
			arrowState = 3;
		} else {
			arrowState = 0;
		}

		loadSprite(arrowState, ((Node[]) state.slots[20])[row]);

		// Ids 10 and 11 map to icons 13 and 14. Every other shop id is used directly as the icon
		// id.
		int iconId = shopId == 10 ? 13 : shopId == 11 ? 14 : shopId - 0;
		Node listItem = ((Node[]) state.slots[19])[row];
		loadSprite(iconId, listItem);

		CityRules.setActive(hasSelection, ((Node[]) state.slots[33])[row]);
	}

	public static byte rateSatisfaction(byte type, Node game) {
		int rawDiff;
		int normalizedDiff;
		int index;
		int index2;
		int index3;
		byte result = 8;

		if (type != -1 && ((Node) CityRules.getSession(CityRules.getRoot()).slots[2]) != null) {
			Node item = getCurrentTop();
			if (CityRules.setFlag(type, item)) {
				if (type == 11) {
					if (canPlace((byte) 11, item)) {
						result = 6;
					} else {
						rawDiff = CityRules.getTier(item)
								- CityRules.getCityData(CityRules.getRoot()).counters[2];
						// A smaller tier gap gives a better result. Gaps of 2 or less map to 0, up
						// to 4 to 1, up to 6 to 2, and anything larger to 6.
						if (2 >= rawDiff) {
							index2 = 5;
						} else if (4 >= rawDiff) {
							index2 = 4;
						} else if (6 >= rawDiff) {
							index2 = 3;
						} else {
							index2 = 0;
						}
						switch (index2) {
						default:
							index3 = 6;
							break;
						case 5:
							index3 = 0;
							break;
						case 4:
							index3 = 1;
							break;
						case 3:
							index3 = 2;
							break;
						}
						result = (byte) index3;
					}
				} else if (type == 10) {
					if (canPlace((byte) 10, item)) {
						result = 6;
					} else {
						rawDiff = CityRules.getTier(item)
								- CityRules.getCityData(CityRules.getRoot()).counters[2];
						if (2 >= rawDiff) {
							index = 5;
						} else if (4 >= rawDiff) {
							index = 4;
						} else if (6 >= rawDiff) {
							index = 3;
						} else {
							index = 0;
						}
						switch (index) {
						default:
							index3 = 6;
							break;
						case 5:
							index3 = 0;
							break;
						case 4:
							index3 = 1;
							break;
						case 3:
							index3 = 2;
							break;
						}
						result = (byte) index3;
					}
				} else {
					if (type >= 0 && type <= 4) {
						// The stat is expressed as a percentage of the item's base or stat value.
						// A zero divisor throws ArithmeticException.
						rawDiff = (getStat(type, CityRules.getStats(CityRules.getRoot())) - 0) * 100
								/ (CityRules.getBaseStat(type, item) - 0);
					} else {
						rawDiff = (getStat(type, CityRules.getStats(CityRules.getRoot())) * 100)
								/ getStatValue(type, item);
					}
					// normalizedDiff is the stat percentage minus the progress percentage.
					// Example: a stat at 60% with progress 75 gives -15, which pickValue then
					// rates against the thresholds for progress band 4.
					normalizedDiff = rawDiff - getProgressPercent(item);
					int progress = getProgressPercent(item);
					if (90 <= progress) {
						rawDiff = 5;
					} else if (70 <= progress) {
						rawDiff = 4;
					} else if (50 <= progress) {
						rawDiff = 3;
					} else if (25 <= progress) {
						rawDiff = 2;
					} else {
						rawDiff = 0;
					}

					// Progress below 25 matches no case, so the result stays 8 and the fallback
					// below applies.
					switch (rawDiff) {
					case 2:
						result = CityRules.pickValue(normalizedDiff, -30, -20, -10, (byte) 0, (byte) 1, (byte) 2,
								(byte) 8);
						break;
					case 3:
						result = CityRules.pickValue(normalizedDiff, -25, -15, -10, (byte) 0, (byte) 1, (byte) 2,
								(byte) 8);
						break;
					case 4:
						result = CityRules.pickValue(normalizedDiff, -20, -10, -5, (byte) 0, (byte) 1, (byte) 2,
								(byte) 8);
						break;
					case 5:
						result = CityRules.pickValue(normalizedDiff, -10, -5, 0, (byte) 0, (byte) 1, (byte) 2,
								(byte) 8);
						break;
					}
				}
			}
		}
		// The fallback runs whenever no rating was produced, except for types -1, 5, 10 and 11.
		if (result == 8 && type != -1 && type != 11 && type != 10 && type != 5) {
			result = CityRules.pickValue(getStat(type, game), 45, 15, 80, (byte) 3, (byte) 4, (byte) 5, (byte) 6);
		}
		return result;
	}

	public static void loadProducts(int idx, Node product) {
		product.counters[4] = idx;
		if (isActivated(product)) {
			if (((Resource[]) product.slots[1]) == null) {
				Resource resource = new Resource(CityRules.getAppProperty(toBytes("MG_PRODUCTS")), 0);
				int j = 0;
				if (CityRules.isNonEmptyString(resource)) {
					Resource resource2 = new Resource(toBytes(","), 0);
					Node node3 = new Node(resource, resource2, 76);
					j = CityRules.countRuns(node3);
					product.slots[1] = CityRules.readRecord(node3, j, product);
				}
				// In mode 2 the matching entries are packed to the front, in their original order.
				// idx ends as the number kept and the trailing array slots stay null.
				if (product.counters[4] == 2) {
					Resource[] resource3 = new Resource[j];
					idx = 0;
					for (int i1 = 0; i1 < j; i1++) {
						resource3[i1] = null;
						if (isTypeOneResource(((Resource[]) product.slots[1])[i1], product) || isNotMarker(((Resource[]) product.slots[1])[i1], product)) {
							resource3[idx] = ((Resource[]) product.slots[1])[i1];
							idx++;
						} else {
							((Resource[]) product.slots[1])[i1] = null;
						}
					}
					product.slots[1] = null;
					product.slots[1] = resource3;
				} else {
					idx = j;
				}
				product.counters[2] = idx;
				product.counters[5] = idx;
			}

			if (((Resource[]) product.slots[2]) == null) {
				Resource resource5 = (Resource) CityRules.getChildAt(0, (Node) ((Node) product.slots[3]).slots[0]);
				Resource resource6 = new Resource(toBytes(","), 0);
				Node node5 = new Node(resource5, resource6, 76);
				product.counters[3] = CityRules.countRuns(node5);
				product.slots[2] = CityRules.readRecord(node5, product.counters[3], product);
			}
			// counters[4] keeps idx only when one of the listed products matches a known range.
			// Otherwise it is reset to 0.
			if (product.counters[2] > 0) {
				for (int i2 = 0; i2 < product.counters[3]; i2++) {
					Resource resource8 = ((Resource[]) product.slots[2])[i2];
					for (int j2 = 0; j2 < product.counters[2]; j2++) {
						if (CityRules.textEquals(((Resource[]) product.slots[1])[j2], resource8)) {
							return;
						}
					}
				}
			}
			// no listed product matched
			product.counters[4] = 0;
		}
	}

	public static boolean stepMover(int j, Viewport state) {
		int posX;
		int posY;
		if (state.active != 0) {
			state.elapsed += j;
			// The position is recomputed from the start point and the total elapsed time, not
			// stepped from the last frame, so rounding errors do not build up.
			j = state.speedX * state.elapsed;
			int i2 = state.speedY * state.elapsed;

			posX = state.currentX;
			posY = state.currentY;

			if (state.currentX < state.targetX) {
				posX = state.startX + j;
				// Each axis is clamped at its target. Once both axes arrive, the mover is reset,
				// and the call still returns true for that final step.
				if (posX >= state.targetX) {
					posX = state.targetX;
				}
			} else if (state.currentX > state.targetX) {
				posX = state.startX - j;
				if (posX <= state.targetX) {
					posX = state.targetX;
				}
			}

			if (state.currentY < state.targetY) {
				posY = state.startY + i2;
				if (posY >= state.targetY) {
					posY = state.targetY;
				}
			} else if (state.currentY > state.targetY) {
				posY = state.startY - i2;
				if (posY <= state.targetY) {
					posY = state.targetY;
				}
			}

			setOffset(posX, posY, state);
			if (posX == state.targetX && posY == state.targetY) {
				resetItem(state);
			}
			return true;
		}
		return false;
	}

	public static void refreshLinks(Node state, Node config) {
		if (state.states[7] == 0) {
			if (CityRules.isRoot((Node) config.slots[2])) {
				boolean allInactive = true;
				if (((Node) config.slots[1]) != null) {
					for (int i = 0; i < ((Node) config.slots[1]).counters[1]; i++) {
						if (CityRules.getEntry(i, (Node) config.slots[1]).states[7] != 0) {
							allInactive = false;
							break;
						}
					}
				}
				if (allInactive) {
					setLinkedNode((Node) null, (Node) config.slots[2]);
				}
			}
		} else if (state.states[9] != 0 && ((Node) config.slots[2]) != null) {
			setLinkedNode((Node) null, (Node) config.slots[2]);

			short gridX = makePair(CityRules.getRectWidth(state), CityRules.getBottom(state))[0];
			short gridY = makePair(CityRules.getRectWidth(state), CityRules.getBottom(state))[1];
			CityRules.setStateValues(gridX, gridY, getChild(0, (Node) config.slots[2]));
			CityRules.setStateValues(gridX, gridY, (Node) config.slots[2]);

			Node linkParent = (Node) config.slots[2];
			setLinkedNode(getChild(0, (Node) config.slots[1]), linkParent);

			// The absolute distance of the bottom from 13 is halved and used to raise the link
			// target.
			int deltaY = 13 - CityRules.getBottom(state);
			if (deltaY < 0) {
				deltaY = -deltaY;
			}

			Node linkTarget = (Node) config.slots[2];
			setPosition(CityRules.getX(state),
					(short) (CityRules.getY(state) - (deltaY / 2)),
					linkTarget);

			releaseResources((Node) config.slots[2]);
		}
	}

	public static void updateScrollArrows(Node node) {
		if (node.kind != 120) {
			if (((Node) node.slots[5]) != null && node.counters[1] > 0) {
				short[] out = new short[2];
				Node startItem = (Node) node.slots[7];
				CityRules.computeOffset(out, CityRules.findActive(node), false, startItem);

				Node leftItem = (Node) node.slots[6];
				setEnabled(out[1] < 0, leftItem);

				Node rightItem = (Node) node.slots[7];
				CityRules.computeOffset(out, CityRules.findSelectable(node), true, rightItem);

				Node leftNode = (Node) node.slots[5];
				setEnabled(out[1] > 0, leftNode);
			}
		} else if (((Node) node.slots[5]) != null) {
			if (node.states[10] != 0) {
				setEnabled(true, (Node) node.slots[5]);
				Node leftScrollItem = (Node) node.slots[6];
				setEnabled(true, leftScrollItem);
			} else {

				int prevIndex = node.counters[2];
				int lastIndex = node.counters[1] - 1;
				int lastActive = -1;
				int firstActive = -1;
				for (int i = 0; i < node.counters[1]; i++) {
					if (firstActive == -1 && ((Node[]) node.slots[4])[i].states[7] != 0) {
						firstActive = i;
					}
					// The array is scanned from both ends at once. The loop stops as soon as
					// either index is found, so the other one may still be -1.
					if (lastActive == -1 && ((Node[]) node.slots[4])[lastIndex - i].states[7] != 0) {
						lastActive = lastIndex - i;
					}
					// With lastActive at -1, the forward arrow is disabled. With firstActive at
					// -1, the back arrow is enabled for any prevIndex of 0 or more.
					if ((firstActive | lastActive) != -1) {
						break;
					}
				}
				setEnabled(prevIndex < lastActive, (Node) node.slots[5]);
				setEnabled(prevIndex > firstActive, (Node) node.slots[6]);
			}
		}
	}

	public static void setGameState(int code, int eventType, simcitymetropolis game) {
		// While paused or interrupted, only event type 4 gets through. Once destroyed is set,
		// every later event is ignored.
		if (!game.paused && !game.interrupted || eventType == 4) {
			if (game.destroyed) {
				return;
			}
			switch (eventType) {
			case 0:
			case 1:
				if (game.ignoreInput) {
					game.ignoreInput = false;
					// The first type 1 event after ignoreInput is set is swallowed unless the last
					// event was type 0. Either way the flag is cleared here.
					if (eventType == 1 && game.lastEventType != 0) {
						game.lastEventType = eventType;
						return;
					}
				}
				break;
			case 2:
				game.paused = true;
				game.wasActive = isActiveState(getSettings());
				if (getSettings().active != 0) {
					Node side = getSettings();
					CityRules.acquireLock();
					for (int k2 = 0; k2 < 1; k2++) {
						CityRules.stopPlayer(((Config[]) side.slots[1])[k2].handle);
					}
					CityRules.decrementCounter();
				} else {
					setActive(true, getSettings());
				}
				if (currentNode.flag == 0) {
					currentNode.flag = 0;
				}
				if (currentNode.flag != 0) {
					Display.getDisplay((simcitymetropolis) currentNode.slots[5]).vibrate(0);
					System.currentTimeMillis();
				}
				// The count is reset under the same lock as the enqueue below, so a pause throws
				// away any input still queued.
				synchronized (game.eventQueue) {
					game.eventCount = 0;
				}
				break;
			case 4:
				if (getSettings().active != 0) {
					Node side = getSettings();
					CityRules.acquireLock();
					for (int l2 = 0; l2 < 1; l2++) {
						if (isReadyOne(((Config[]) side.slots[1])[l2].handle)) {
							refreshHandle(((Config[]) side.slots[1])[l2].handle);
						}
					}
					CityRules.decrementCounter();
				}
				setActive(false, getSettings());
				game.destroyed = true;
				break;
			default:
				break;
			}
			boolean capacityOk = true;
			// Per-type caps: type 0 is dropped once 5 events are queued, other types at 6, and
			// types 2 and 4 may still go in up to 8. Keep the queue array at least 8 long, or the
			// post-increment store can run past its end.
			synchronized (game.eventQueue) {
				switch (eventType) {
				case 0:
					if (game.eventCount >= 5) {
						capacityOk = false;
					}
					break;
				case 2:
				case 4:
					if (game.eventCount >= 8) {
						capacityOk = false;
					}
					break;
				default:
					if (game.eventCount >= 6) {
						capacityOk = false;
					}
					break;
				}
			}
			if (capacityOk) {
				game.lastEventType = eventType;
				// low 32 bits carry the code, the high bits the event type
				game.eventQueue[game.eventCount++] = code & 0xFFFFFFFFL | (long) eventType << 32;
			}
		}
	}

	public static void setupScreen(byte type, Command command) {
		boolean inModeTwo;
		boolean shouldShow;
		boolean isBestType;
		int score;
		int nextTarget;

		if (2 == command.mode) {
			inModeTwo = true;
		} else {
			inModeTwo = false;
		}

		if (inModeTwo == false) {
			shouldShow = true;
		} else {
			shouldShow = false;
		}

		final Node ctx = command.owner;
		final Node world = CityRules.getWorld(CityRules.getRoot());
		final Node root = CityRules.getRoot();

		CityRules.applyPending((Node) ctx.slots[26]);
		updateTypeInfo(type, ctx);

		score = CityRules.getCount(root);
		// With a zero count the score panel stays hidden, even outside mode 2.
		if (score == 0) {
			shouldShow = false;
		}

		if (shouldShow) {
			Node titleNode = ((Node[]) ctx.slots[30])[0];
			CityRules.setTarget(new Resource(score, 0), titleNode);
			CityRules.setActive(true, (Node) ctx.slots[34]);
		} else {
			CityRules.setActive(false, (Node) ctx.slots[34]);
		}

		if (!isAllowedType(type, CityRules.getCurrentState())) {
			Resource text = new Resource((Resource) ctx.slots[20], 0);
			applyText(text, ctx);
		} else if (shouldShow && !CityRules.hasValue(root)) {
			Resource text = new Resource((Resource) ctx.slots[19], 0);
			applyText(text, ctx);
		} else {
			Resource text = new Resource(getLabel((Node) ctx.slots[23], type), 0);
			CityRules.setText(text, ctx);
		}

		nextTarget = getCode(type, world);
		Node targetNode = ((Node[]) ctx.slots[30])[3];
		CityRules.setTarget(new Resource(nextTarget, 0), targetNode);

		CityRules.setActive(true, ((Node[]) ctx.slots[30])[3]);
		CityRules.setActive(false, ((Node[]) ctx.slots[30])[2]);
		CityRules.setActive(false, ((Node[]) ctx.slots[30])[4]);
		CityRules.setActive(false, (Node) ctx.slots[27]);

		int iconId;
		if (CityRules.isReachable(type, world)) {
			iconId = 10;
		} else if (isIdAllowed(type, world)) {
			iconId = 12;
		} else {
			iconId = 11;
		}
		loadSprite(iconId, (Node) ctx.slots[15]);

		isBestType = !isAllowedType(type, CityRules.getCurrentState());
		setTypeState(type, isBestType, ctx);
		command.selection = type;
	}

	public static boolean loadOrSave(int save, Node container) {
		if (save != 0) {
			boolean dirty = false;
			// Data is only written when at least one entry has its flag set. Save always returns
			// true, whether or not anything was written.
			for (int i = 0; i < container.counters[0]; i++) {
				if (((Node[]) container.slots[0])[i].flag != 0) {
					dirty = true;
					break;
				}
			}
			if (dirty) {
				int kind = CityRules.measureSize(container);
				Node backup = new Node((Resource) container.slots[1], (byte) 1, kind);
				// record header marker
				CityRules.writeInt(1612488696, backup);
				// The version goes up by one on every write that is actually made.
				int version = container.counters[1] + 1;
				container.counters[1] = version;
				CityRules.writeInt(version, backup);
				for (int i = 0; i < container.counters[0]; i++) {
					writeRecord(backup, ((Node[]) container.slots[0])[i]);
				}
				if (backup.kind != 11) {
					CityRules.closeStream(backup);
				} else {
					CityRules.releaseBuffer(backup);
				}
			}
			return true;
		}

		Resource txt_state = (Resource) container.slots[1];
		RecordStore rs = null;
		boolean ok = true;
		// Opening with createIfNecessary=false only checks that the store exists. Any failure
		// while opening or closing skips the load, and existing children are left untouched.
		try {
			rs = RecordStore.openRecordStore(CityRules.toAsciiString(txt_state), false);
		} catch (Throwable t1) {
			ok = false;
		}

		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Throwable t1) {
			ok = false;
		}

		if (ok) {
			int kind = CityRules.measureSize(container);
			Node backup = new Node((Resource) container.slots[1], (byte) 0, kind);
			releaseChildren(container);
			// When the marker does not match, the children have already been released and nothing
			// is loaded in their place. The stream is still closed or released.
			if (CityRules.openStream(backup) && CityRules.readInt(backup) == 1612488696) {
				int val = CityRules.readInt(backup);
				container.counters[1] = val;
				for (int i = 0; i < container.counters[0]; i++) {
					loadEntry(backup, ((Node[]) container.slots[0])[i]);
				}
			}
			if (backup.kind != 11) {
				CityRules.closeStream(backup);
			} else {
				CityRules.releaseBuffer(backup);
			}
		}
		return true;
	}

	public static void selectIcon(int type, boolean flag, Node holder) {
		if (holder.flag != 0) {
			Config config = (Config) holder.slots[0];
			Node groups = (Node) holder.slots[1];
			Node group = null;
			int frame;
			switch (type) {
			case 0:
				frame = 0;
				break;
			case 1:
				frame = 0;
				break;
			case 2:
				frame = 1;
				break;
			case 3:
				frame = 2;
				break;
			case 4:
				frame = 3;
				break;
			case 5:
				frame = 4;
				break;
			case 6:
				frame = 5;
				break;
			case 7:
				frame = 6;
				break;
			case 8:
				frame = 7;
				break;
			case 9:
				frame = 8;
				break;
			case 10:
				frame = 9;
				break;
			case 11:
				frame = 0;
				break;
			default:
				frame = -1;
				break;
			}
			// Type 1 uses group 2, type 0 uses group 1, and types 2 to 11 use group 0. For any
			// other type, both group and frame are left unset (null and -1).
			if (type >= 1 && type < 2) {
				group = (Node) ((Node) groups.slots[2]).slots[0];
			} else if (type >= 0 && type < 1) {
				group = (Node) ((Node) groups.slots[1]).slots[0];
			} else if (type >= 2 && type < 12) {
				group = (Node) ((Node) groups.slots[0]).slots[0];
			}
			CityRules.applyConfig((Config) CityRules.getChildAt(frame, group), config.handle);
			CityRules.setHandleFlag(flag, ((Config) holder.slots[0]).handle);
			refreshHandle(((Config) holder.slots[0]).handle);
		}
	}

	public static void readState(Node in, boolean full, Node target) {
		if (target.kind != 42) {
			// This recursion runs until it reaches a kind 42 node. Fields must be read in the same
			// order they were written: four ints, two entries, the nested state, then 45 flag
			// bytes.
			for (int i = 0; i < 4; i++) {
				((int[]) target.slots[10])[i] = CityRules.readInt(in);
			}
			loadEntry(in, (Node) target.slots[6]);
			loadEntry(in, (Node) target.slots[3]);
			readState(in, full, (Node) target.slots[2]);
			for (int i = 0; i < 45; i++) {
				boolean[] flags = (boolean[]) target.slots[0];
				boolean set;
				if (CityRules.readByte(in) == 1) {
					set = true;
				} else {
					set = false;
				}
				flags[i] = set;
			}
			return;
		}
		// The object count comes first in the stream. It must not exceed 300, the fixed size of
		// the array below.
		target.flag = readShort(in);
		target.slots[1] = null;
		target.slots[1] = new Cell[300];
		for (int i = 0; i < ((Cell[]) target.slots[1]).length; i++) {
			((Cell[]) target.slots[1])[i] = null;
		}
		for (int i = 0; i < target.flag; i++) {
			Cell obj = new Cell(CityRules.getWorld(CityRules.getRoot()), (byte) 0, 0, 0, 2);
			readState(in, full, obj);
			((Cell[]) target.slots[1])[i] = obj;
			if (full) {
				byte kind = getKind(obj);
				if (kind != 0) {
					attach(CityRules.createNode(kind, CityRules.getBottom(obj), -1, false), CityRules.getRoot());
				}
			}
		}
		// skip the unused entries of the fixed-size block
		for (int i = 0; i < 300 - target.flag; i++) {
			CityRules.readByte(in);
			CityRules.readByte(in);
			CityRules.readByte(in);
			if (full) {
				CityRules.readByte(in);
				CityRules.readByte(in);
			}
		}
	}

	public static boolean tryStartAction(byte actionId, Node ctx) {
		int shouldFail;

		Node currentTile = CityRules.getCity();
		Item storedItem = (Item) CityRules.getCityData(CityRules.getRoot()).slots[3];
		if (getLevelOf(storedItem) != 0 || !isActivated(currentTile)) {
			return false;
		}

		// This fails when the action is already flagged on the tile but is not the tile's current
		// action. Re-selecting the current action is allowed.
		if ((byte) currentTile.flag != actionId && ((boolean[]) currentTile.slots[0])[actionId]) {
			shouldFail = 1;
		} else {
			shouldFail = 0;
		}
		if (shouldFail != 0) {
			return false;
		}

		byte trackValue = 0;
		// Actions 6, 7 and 8 create an untracked command and reset the busy node rather than
		// updating it.
		if (6 != actionId && 7 != actionId && 8 != actionId) {
			trackValue = 1;
			updateFlags((Node) ctx.slots[8]);
		} else {
			Node busyNode = (Node) ctx.slots[8];
			if (busyNode.kind != 171) {
				resetFlags(busyNode);
			} else {
				CityRules.resetNode(busyNode);
			}
		}

		Node selectedItem = (Node) ((Node) CityRules.getRoot().slots[10]).slots[2];
		selectedItem.flag = actionId;
		((boolean[]) selectedItem.slots[0])[actionId] = true;
		int cmdId = 0 + actionId;
		Command cmd = new Command(ctx, (byte) cmdId, trackValue == 1, 5);
		ctx.slots[12] = cmd;

		CityRules.computePercentage((Node) ctx.slots[10]);
		updateIcons(ctx);
		return true;
	}

}
