import javax.microedition.lcdui.Image;

public final class CityRules
{
	final static int BUILDING_SIM_INTERVAL = 2000;

	public static boolean advanceTask(int elapsed, Node node)
	{
		if(node.kind != 40)
		{
			boolean flag = false;
			if(CityRules.getState(node))
			{
				Item task = (Item)node.slots[3];
				byte kind = task.kind;
				// Only task kinds 9, 5, 14 and 21 run the timed simulation; every other kind
				// reports true at once.
				if(kind != 9 && kind != 5 && kind != 14 && kind != 21)
				{
					flag = true;
				}
				else
				{
					flag = false;
					CityRules.touch(CityRules.getCity());
					task.timer += elapsed;
					// Subtracting the interval rather than zeroing keeps the leftover time, so a
					// long frame still counts toward the next 2000 ms step; only one step is
					// applied per call even if elapsed exceeds two intervals.
					if(task.timer >= BUILDING_SIM_INTERVAL)
					{
						flag = true;
						task.timer -= BUILDING_SIM_INTERVAL;
						CityRules.updateTree(task.owner);
						Node owner = task.owner;
						// Base multiplier is 100 percent plus the owner's bonus in counters[3]; the
						// result is scaled back by 10000 along with the 50 base.
						int factor = 100 + owner.counters[3];
						Node source = CityRules.getStats(CityRules.getCity());

						// Once stat level 6 reaches 120 the fixed 100 is replaced by stat 6 plus
						// 10, so the factor can drop below the default when that stat is under 90.
						if(getStatLevel((byte)6, source) >= 120)
							factor = CityRules.getStat((byte)6, source) + 10 + owner.counters[3];
						int amount = 50;
						// Integer division order matters: the stat product is divided by 100
						// before multiplying by factor, so a product under 100 yields zero.
						// Example: stat 8 = 20, level 5 = 4 gives 80/100 = 0 and no income; stat 8
						// = 30, level 5 = 10 gives 50 * 3 * factor, and with factor 110 that is
						// 16500, paid as 16500/10000 = 1.
						amount = amount * ((CityRules.getStat((byte)8, source) * getStatLevel((byte)5, source)) / 100) * factor;
						CityRules.addAmount(CityRules.adjustAmount(amount / 10000, owner), owner);
						CityRules.updateTree(CityRules.getCity());

						if(!CityRules.complete(task))
						{
							boolean flag1 = false;
							if (task.kind == 21)
							{
								if (CityRules.isReady(task.source))
								{
									CityRules.setDirection((byte)3, task);
									flag1 = true;
								}
							}
							if (!flag1)
							{
								if (task.kind == 21)
								{
									if (CityRules.isReady(task.target))
									{
										CityRules.setDirection((byte)27, task);
									}
								}
							}
							Node target = task.owner;
							target.counters[1]++;
							// counters[1] counts simulation steps; every tenth step advances
							// counters[2], which wraps from 120 back to 0, and the step counter
							// resets.
							if (task.owner.counters[1] == 10)
							{
								target = task.owner;
								target.counters[2] += 1;
								if(target.counters[2] >= 120)
									target.counters[2] = 0;
								target.counters[1] = 0;

								CityRules.updateSlotLayout(task.owner);
								target = task.owner;
								Node buildings = (Node)CityRules.getStats(CityRules.getCity()).slots[2];

								int total = 0;
								Node iterator = CityRules.countChildren(buildings);
								// nextCell moves the iterator on
								while(CityRules.hasMore(iterator))
								{
									Cell cell = nextCell(iterator);

									int eff = 0;
									if(isBuildingType(cell))
										eff = 10;
									else if(CityRules.isServiceType(cell))
										eff = 15;
									else if(CityRules.canPlace(cell))
										eff = 12;
									if(CityRules.getLength(CityRules.getStats(CityRules.getCity())) == 2)
										eff = (eff * percentOf(getActiveSession())) / 100;
									total += eff;
								}

								CityRules.addAmount(CityRules.adjustAmount(total, target), target);

								CityRules.updateSlotLayout(CityRules.getCity());

								if((byte)task.owner.states[0] == -1)
								{
									CityRules.complete(task);
								}

								if(task.owner.active == 0)
									CityRules.setPaused(true, task.owner);

								// Every third value of counters[2], including 0 after the wrap,
								// resets both block counters and may pick a new slot category and
								// frame.
								if(task.owner.counters[2] % 3 == 0)
								{
									blockOf(task.owner).counter = 0;
									CityRules.getRight(task.owner).counter = 0;

									if((byte)task.owner.states[0] == -1 && !CityRules.isTypeTwo(task.owner))
									{
										Node slot = (Node)((Node)CityRules.getCity().slots[3]).slots[0];
										byte category = nextCategory(slot);
										int rnd = CityRules.randomRange(0, 2);

										if(category == -1)
											slot.flag = (byte)(30 + rnd);
										else
										{
											byte level = levelFor(category, CityRules.getStats(CityRules.getCity()));
											int frame = 0;
											// A change of category picks a frame from the new
											// category; keeping the same category uses the stored
											// status instead, and the level decides the offset.
											// Level 0 adds 18, levels 1 and 2 add 5, higher levels
											// replace the frame outright.
											if(category != (byte)slot.active)
											{
												// Category 11 adds one extra frame step while the
												// bonus is active.
												if(category == 11)
													frame = isBonusActive(getEntry()) ? 1 : 0;

												frame += category;
												if(level == 0)
													frame += 18;
												else if(2 >= level)
													frame += 5;
												else
													frame = category * 3 + rnd;
												slot.flag = (byte)frame;
											} else
											{
												if((byte)slot.active == 11)
													frame = isBonusActive(getEntry()) ? 1 : 0;

												frame += (byte)slot.active;
												if(level == 0)
													frame += 18;
												else if(2 >= level)
													frame += 5;
												else
													frame = 33 + rnd;
												slot.flag = (byte)frame;
											}
										}
										slot.active = category;

										CityRules.setDirection((byte)9, task);
									}
								}
							}
						}

						Node active = CityRules.getCity();
						int stat = getStatValue(getEntry());
						applyStat(stat, active);
					}

					if(task.owner.active != 0)
					{
						Node child = task.child;
						if(child.kind != 185)
						{
							CityRules.tick(elapsed, child);
						}
						else
						{
							tickChild(elapsed, child);
						}
					}
				}
			}
			// Drains the pending slot: each queued task is cleared before setTask runs, so a task
			// queued by setTask itself is picked up on the next pass instead of being lost; -1
			// means empty.
			while((byte)node.states[0] != -1)
			{
				byte pendingTask = (byte)node.states[0];
				node.states[0] = -1;
				setTask(pendingTask, node);
			}
			return flag;
		}
		else
		{
			// Type 40 nodes are handled as counters rather than tasks: categories 5 and 6 step
			// counters[0] every 350 ms of accumulated time.
			byte category = ((Cell)node.slots[1]).type;

			if(category == 5 || category == 6)
			{
				node.flag = 1;
				node.counters[4] += elapsed;
				if(((Cell)node.slots[1]).type == 6)
					node.active = 1;

				if(node.counters[4] > 350)
				{
					// With status set the count falls by one and stops at 0; otherwise it rises by
					// one up to the cap in counters[1].
					if(node.active != 0)
						node.counters[0] = (--node.counters[0] >= 0) ? node.counters[0] : 0;
					else
						node.counters[0] = node.counters[1] < (node.counters[0]+1) ? node.counters[1] : (node.counters[0]+1);
					node.counters[4] = 0;
				}
			}

			// A draining counter that has reached zero reports false; all other type 40 nodes
			// report true.
			if(node.active != 0 && node.counters[0] == 0)
				return false;

		}
		return true;
	}

	/**
	 * Serialises a node by its type. Field order and widths form the saved layout, so any change
	 * here must be matched where the data is read back.
	 */
	public static void writeNode(Node out, Node node)
	{
		short t = node.kind;
		if(t == 27)
		{
			CityRules.writeByte((byte)node.active, out);
			CityRules.writeByte((byte)node.flag, out);
		}
		else
		if(t == 57)
		{
			writeShort((short)node.counters[0], out);
		}
		else
		if(t == 35)
		{
			// A missing child still writes four placeholder bytes, values 0, 2, 0, 0, so the
			// record keeps a fixed size.
			boolean flag = (Node)node.slots[2] != null;
			CityRules.setFlag(flag, out);
			if(flag)
			{
				byte childState = (byte)((Node)node.slots[2]).flag;
				CityRules.writeByte((byte)((Node)node.slots[2]).counters[1], out);
				CityRules.writeByte(childState, out);
				writeNode(out, (Node)node.slots[2]);
			} else
			{
				CityRules.writeByte((byte)0, out);
				CityRules.writeByte((byte)2, out);
				for(int i = 0; i < 2; i++)
					CityRules.writeByte((byte)0, out);
			}
			// Two parallel nine-entry flag arrays are written interleaved, one flag from each per
			// index.
			for(int i = 0; i < 9; i++)
			{
				CityRules.setFlag(((boolean[])node.slots[0])[i], out);
				CityRules.setFlag(((boolean[])node.slots[1])[i], out);
			}
			CityRules.setFlag(node.flag != 0, out);
		}
		else
		if(t == 81)
		{
			int count = node.counters[0];
			CityRules.writeByte((byte)count, out);
			int written = 0;
			// Scans at most 27 packed entries but stops after count used ones are written; the
			// middle byte is stored less 3 and the low byte less 1.
			for(int idx = 0; idx < 27 && written < count; idx++)
			{
				int packed = ((int[])node.slots[0])[idx];
				// bit 24 marks a used entry; its three low bytes are stored
				if((1<<24 & packed) != 0)
				{
					CityRules.writeByte((byte)extractBits(packed, 0xff0000, 16), out);
					CityRules.writeByte((byte)(-3 + extractBits(packed, 0xff00, 8)), out);
					CityRules.writeByte((byte)(extractBits(packed, 0xff, 0) - 1), out);
					written++;
				}
			}

			// pad the unused entries
			for(int idx = written; idx < 24; idx++)
			{
				for(int b = 0; b < 3; b++)
					CityRules.writeByte((byte)0, out);
			}
		}
		else
		if(t == 129)
		{
			writeShort((short)node.counters[1], out);
			CityRules.writeByte((byte)node.counters[2], out);
			CityRules.writeInt(node.counters[0], out);
			// A missing task is written as code 0.
			if((Item)node.slots[3] != null)
				CityRules.writeByte(taskCode((Item)node.slots[3]), out);
			else
				CityRules.writeByte((byte)0, out);
			CityRules.writeByte((byte)node.states[0], out);
			writeRecord(out, (Block)node.slots[1]);
			writeRecord(out, (Block)node.slots[2]);
			writeNode(out, (Node)node.slots[0]);
			writeNode(out, (Node)node.slots[4]);
			CityRules.writeByte((byte)node.counters[3], out);
		}
		else
		if(t == 167)
		{
			// The values are synced before writing so the three ints reflect current state.
			syncValues(node);
			for(int i = 0; i < 3; i++)
				CityRules.writeInt(((int[])node.slots[0])[i], out);

			writeShort((short)node.counters[0], out);
			CityRules.writeInt(node.counters[4], out);
			CityRules.writeInt(node.counters[3], out);
			CityRules.writeByte((byte)node.counters[1], out);
			writeShort((short)node.counters[2], out);
			closeBlock(true, out);
		}
		else
		if(t == 142)
		{
			CityRules.writeByte((byte)node.counters[0], out);
		}
		else
		if(t == 108)
		{
			// The requirement, primary and secondary entries come from fixed indices 2, 0 and 1 of
			// the root's entry table and each is closed after writing.
			Node requirement = entryAt(2, (Node[])((Node)CityRules.getRoot().slots[10]).slots[3]);
			writeNode(requirement, (Node)node.slots[5]);
			closeBlock(true, requirement);

			if((Node)node.slots[1] != null)
			{
				Node details = (Node)node.slots[1];
				// On the root header the details are written as defaults instead of being added to
				// the primary entry.
				if(CityRules.isRoot(CityRules.getHeader(CityRules.getCity())))
				{
					writeDefaults(details);
				}
				else
				{
					Node primary = entryAt(0, (Node[])((Node)CityRules.getRoot().slots[10]).slots[3]);
					CityRules.addEntry(primary, true, (Node)details.slots[2]);
					closeBlock(true, primary);
				}

				Node secondary = entryAt(1, (Node[])((Node)CityRules.getRoot().slots[10]).slots[3]);
				for(int i = 0; i < 3; i++)
					CityRules.addEntry(secondary, false, ((Node[])details.slots[3])[i]);

				closeBlock(true, secondary);
			}
			writeNode(out, (Node)node.slots[3]);
			closeBlock(true, out);
		}
		else
		if(t == 24)
		{
			prepare(0, node);
			boolean flag1 = CityRules.getFlag(node);
			CityRules.writeInt(flag1 ? 1 : 0, out);
			CityRules.writeBytes((byte[])node.slots[0], dataLength(node), out);
			// The state flag is cleared once the data has been written.
			node.flag = 0;
		}
		else
		if(t == 31)
		{
			for(int i = 0; i < 9; i++)
				CityRules.setFlag(((boolean[])node.slots[0])[i], out);
			CityRules.writeByte((byte)node.active, out);
		}
		else
		{
			for(int i = 0; i < 12; i++)
			{
				int[] pair = ((int[][])node.slots[3])[i];
				CityRules.writeInt(pair[0], out);
				CityRules.writeInt(pair[1], out);
			}
		}
	}

	/**
	 * Replaces the node's task with a new Item whose kind comes from the mapping below, then links
	 * it to the node's blocks and child and runs the per-kind setup.
	 */
	public static void setTask(byte type, Node node)
	{
		node.slots[3] = null;
		Item task;
		switch(type)
		{
			case 0:
				task = new Item(21);
				node.slots[3] = task;
			break;

			case 1:
				task = new Item(5);
				node.slots[3] = task;
			break;

			case 2:
				task = new Item(20);
				node.slots[3] = task;
			break;

			case 3:
				task = new Item(28);
				node.slots[3] = task;
			break;

			case 4:
				task = new Item(19);
				node.slots[3] = task;
			break;

			case 5:
				task = new Item(24);
				node.slots[3] = task;
			break;

			case 6:
				task = new Item(14);
				node.slots[3] = task;
			break;

			case 7:
				task = new Item(30);
				node.slots[3] = task;
			break;

			case 8:
				task = new Item(15);
				node.slots[3] = task;
			break;

			case 9:
				task = new Item(27);
				node.slots[3] = task;
			break;

			case 10:
				task = new Item(22);
				node.slots[3] = task;
			break;

			case 11:
				task = new Item(6);
				node.slots[3] = task;
			break;

			case 12:
				task = new Item(18);
				node.slots[3] = task;
			break;

			case 13:
				task = new Item(16);
				node.slots[3] = task;
			break;

			case 14:
				task = new Item(12);
				node.slots[3] = task;
			break;

			case 15:
				task = new Item(25);
				node.slots[3] = task;
			break;

			case 16:
				task = new Item(26);
				node.slots[3] = task;
			break;

			case 17:
				task = new Item(4);
				node.slots[3] = task;
			break;

			case 18:
				task = new Item(7);
				node.slots[3] = task;
			break;

			case 19:
				task = new Item(8);
				node.slots[3] = task;
			break;

			case 20:
				task = new Item(3);
				node.slots[3] = task;
			break;

			case 21:
				task = new Item(29);
				node.slots[3] = task;
			break;

			case 22:
				task = new Item(11);
				node.slots[3] = task;
			break;

			case 23:
				task = new Item(2);
				node.slots[3] = task;
			break;

			case 24:
				task = new Item(1);
				node.slots[3] = task;
			break;

			case 25:
				task = new Item(17);
				node.slots[3] = task;
			break;

			case 26:
				task = new Item(10);
				node.slots[3] = task;
			break;

			case 27:
				task = new Item(13);
				node.slots[3] = task;
			break;

			case 28:
				task = new Item(0);
				node.slots[3] = task;
			break;

			// An unknown type leaves slots[3] null, and the assignments below then fail on the null
			// task.
			default:
			break;
		}
		task = (Item)node.slots[3];
		Block source = (Block)node.slots[1];
		task.owner = node;
		task.source = source;
		task.target = (Block)node.slots[2];
		task.child = (Node)node.slots[5];
		task = (Item)node.slots[3];
		switch(task.kind)
		{
			default:
			break;

			case 0:
			{
				if(getSettings().mode == 2)
					CityRules.register(task);
			}
			break;
			case 19:
			case 20:
			{
				CityRules.setTarget(CityRules.defaultTarget());
			}
			break;

			// Timed kinds start with a zero timer so the first simulation step takes a full
			// interval.
			case 9:
			case 21:
			{
				task.timer = 0;
			}
			break;

			case 5:
			{
				task.timer = 0;
				CityRules.setTarget(CityRules.defaultTarget());
				selectIndex(task.source.index);
			}
			break;

			case 14:
			{
				task.timer = 0;
				CityRules.setTarget(paletteOf((Node)CityRules.getCity().slots[1]));
			}
			break;
			case 15:
			case 17:
			{
				CityRules.setTarget(paletteOf((Node)CityRules.getCity().slots[1]));
			}
			break;

			case 24:
			{
				Palette palette = paletteOf((Node)CityRules.getCity().slots[1]);
				Node paletteSource = palette.source;
				// The palette cursor is placed at the source's stored column and row, with
				// selection and offset cleared.
				palette.column = paletteSource.counters[1];
				palette.row = paletteSource.counters[2];
				palette.selection = null;
				palette.offset = 0;
			}
			break;
			case 16:
			case 22:
			{
				Node site = CityRules.getCity();
				CityRules.setValueAt((byte)10, CityRules.getFirstChild(CityRules.getCity()).counters[0], site);
				CityRules.setValueAt((byte)11, slotIndex(getEntry()), site);
			}
			break;

			case 25:
			{
				Node site = CityRules.getCity();
				if((byte)getEntry().flag == 2)
					CityRules.resetNode((Node)CityRules.getCity().slots[5]);
				CityRules.setValueAt((byte)10, CityRules.getFirstChild(CityRules.getCity()).counters[0], site);
				CityRules.setValueAt((byte)11, 0, site);
			}
			break;
			case 8:
			{
				loadLayout((byte)CityRules.getValueAt(4, getEntry()), CityRules.getCity());
			}
			break;
		}
		// A node whose status is 0 starts paused.
		if(node.active == 0)
			CityRules.setPaused(true, node);
	}

	/**
	 * Refreshes the venue panel for one stat type: crowd mood frame, crowd table and its
	 * animation, the active spots, and up to three stat slots.
	 */
	public static void updateVenueDisplay(byte type, Node panel)
	{
		Node venue = CityRules.getVenue(CityRules.getCity());
		int hue = CityRules.getStat(type, 13, venue);

		Node dynamic_crowd_gen = (Node)panel.slots[14];
		int next_index;

		// Six bands of the hue stat pick frames 7, 6, 5 for positive values and 2, 3, 4 for zero
		// and below; for example hue 40 gives 6 and hue -40 gives 3.
		if(hue >= 79)
			next_index = 7;
		else if(hue >= 39)
			next_index = 6;
		else if(hue >= 1)
			next_index = 5;
		else if(hue >= -39)
			next_index = 2;
		else if(hue >= -79)
			next_index = 3;
		else
			next_index = 4;
		setFrame(next_index, dynamic_crowd_gen);

		Surface crowds;
		if(hasNoCrowd(type, CityRules.getVenue(CityRules.getCity())))
		{
			int crowd_type = crowdType(CityRules.getLength(CityRules.getStats(CityRules.getCity())), type);
			crowds = (Surface)CityRules.getChildOf(0, (Node)((Node[])panel.slots[24])[crowd_type].slots[0]);
		}
		else
		{
			crowds = (Surface)CityRules.getChildOf(type, (Node)((Node)panel.slots[22]).slots[0]);
		}

		Node group_gen = (Node)panel.slots[13];
		group_gen.slots[3] = crowds;
		setFrame(group_gen.counters[0], group_gen);
		Node crowds_gen = (Node)panel.slots[13];
		crowds = (Surface)crowds_gen.slots[3];

		Node crowds_display = (Node)panel.slots[32];
		Node crowds_rotate = (Node)panel.slots[31];
		short[] adjusted_y = (short[])panel.slots[39];

		short crowd_height = CityRules.getHeight(crowds_gen.counters[0], crowds);
		short display_top = CityRules.getTop(crowds_display);
		// vertical position of the crowd relative to the table frame
		int disty = display_top - crowd_height - 98;

		short dispStartY = CityRules.getX(crowds_display);
		short dispStartX = (short) (98 - display_top);

		CityRules.stopPlayer(crowds_rotate);
		// A crowd lower than 5 px above the frame gets a keyframed path; otherwise it is shifted
		// by half the distance with no animation.
		if(disty > -5)
		{
			setPosition(dispStartY, dispStartX, crowds_display);

			disty += 15;
			int extent = 300 * disty;
			int end = extent + 1000;
			int fracunit = 1 << 16;

			// 16.16 fixed-point perspective factor
			int fixedd = fracunit - (fracunit * 7) / (disty + 7);
			int v1[] = new int[]{
					0, 0};

			int v2[] = new int[]{
					0, disty};

			int v3[] = new int[]{
					0, 0};

			int v4[] = new int[]{
					0, -7};

			int top = (int) ((long) fixedd * ((extent << 16) / 2) >> 16) >> 16;
			int mid = top + (extent / 2);

			storeValue(0, (short) 0, v1, adjusted_y);
			storeValue(1, (short) (top), v2, adjusted_y);
			storeValue(2, (short) (top + 500), v2, adjusted_y);
			storeValue(3, (short) (mid + 500), v4, adjusted_y);
			storeValue(4, (short) (mid + 1000), v4, adjusted_y);
			storeValue(5, (short) end, v3, adjusted_y);

			// The last entry is overwritten with the end time after the keyframes are set.
			adjusted_y[5] = (short) end;

			CityRules.resetIfNot176(crowds_rotate);
		}
		else
		{
			setPosition(dispStartY, (short) (disty / 2 + dispStartX), crowds_display);
		}

		int spot_container = 8;
		int spot_count = CityRules.spotCount(type, CityRules.getVenue(CityRules.getCity()));
		Node container[] = (Node[]) panel.slots[18];
		int spot = 0;
		// Rows 0 and 2 show spot_count - 1 spots and hide the rest up to 8; rows 1 and 3 show only
		// spot index spot_count - 2, so spot_count must be at least 2.
		for(; spot < spot_count - 1; spot++)
		{
			int spot_0 = spotIndex(0, spot, spot_container);
			int spot_1 = spotIndex(2, spot, spot_container);
			CityRules.setActive(true, container[spot_0]);
			CityRules.setActive(true, container[spot_1]);
		}

		for(; spot < spot_container; spot++)
		{
			int spot_0 = spotIndex(0, spot, spot_container);
			int spot_1 = spotIndex(2, spot, spot_container);

			CityRules.setActive(false, container[spot_0]);
			CityRules.setActive(false, container[spot_1]);
		}

		for(int s = 0; s < spot_container; s++)
		{
			int spot_0 = spotIndex(1, s, spot_container);
			int spot_1 = spotIndex(3, s, spot_container);

			CityRules.setActive(false, container[spot_0]);
			CityRules.setActive(false, container[spot_1]);
		}
		spot = spot_count - 2;
		int spot_0 = spotIndex(1, spot, spot_container);
		int spot_1 = spotIndex(3, spot, spot_container);

		CityRules.setActive(true, container[spot_0]);
		CityRules.setActive(true, container[spot_1]);

		int slot = 0;
		for(int i = 0; i <= 9; i++)
		{
			int val = CityRules.getStat(type, 7 + (byte)i, venue);
			// Stat 6 and zero values are skipped; at most the first matches fill the three slots,
			// which are shown in order, and any slots left over are cleared with -1.
			if(i != 6 && val != 0)
			{
				CityRules.setSlotValue(slot++, (byte)i, val, panel);
			}
		}
		for(; slot < 3; slot++)
			CityRules.setSlotValue(slot, (byte)-1, 0, panel);
	}
}
