import java.util.Vector;

/**
 * A Node is one record whose meaning depends on kind: values holds its numbers, refs its object
 * slots, and what each slot holds differs from kind to kind.
 */
public class Node
{

	// Drops the references this node holds; which slots are released depends on its kind.
	public void dispose()
	{
		// Kinds 32 and 136 hold nothing to release; any kind not listed falls to default, which
		// visits the node and drops slot 3.
		switch(kind)
		{
		case 32:
		case 136:
			break;

		default:
			CityRules.setContainer(null, this);
			slots[3] = null;
			break;

		// Kind 56 disposes its 24 child nodes before clearing its tables, so each child still has
		// its own slots when it releases them.
		case 56: // '8'
			CityRules.unlink((Node)null, (Node)slots[27]);
			for(int i = 0; i < 24; i++)
				if(((Node[])slots[17])[i] != null)
				{
					((Node[])slots[17])[i].dispose();
					((Node[])slots[17])[i] = null;
				}

			for(int i = 0; i < 7; i++)
				((Resource[])slots[24])[i] = null;

			// Tables here are laid out as four rows: three entries per row in refs[33] and
			// refs[20], two pairs per entry in refs[32] and refs[17], and two slots per row in
			// refs[19], refs[29] and refs[18].
			for(int i = 0; i < 4; i++)
			{
				int rowBase = 3 * i;
				for(int j = 0; j < 3; j++)
				{
					int index = rowBase + j;
					((Node[])slots[33])[index] = null;
					((Node[])slots[20])[index] = null;
					// Each entry owns two pair slots; entry index 5 (row 1, column 2) clears pairs
					// 10 and 11.
					int pairBase = 2 * index;
					for(int k = 0; k < 2; k++)
					{
						Node pairNodes[] = (Node[])slots[32];
						int pair = pairBase + k;
						pairNodes[pair] = null;
						((Node[])slots[17])[pair] = null;
					}
				}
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
			slots[23] = null;
			slots[26] = null;
			slots[31] = null;
			slots[22] = null;
			slots[21] = null;
			slots[30] = null;
			slots[16] = null;
			// The animation in refs[25] is updated before the slot is cleared, because the call
			// needs the reference.
			CityRules.updateAnimation((Node)slots[25]);
			slots[25] = null;
			CityRules.clearAll(this);
			break;

		case 75: // 'K'
		case 161: // '\241'
		case 165: // '\245'
		case 183:
			slots[8] = null;
			CityRules.resetState(this);
			break;

		// Kind 193 disposes the source found for this node only when the current node's source is
		// not the active root's source; if they match, the shared source is left alone.
		case 193: // '\301'
			Node current = CityRules.getCity();
			boolean sameSource = false;
			// This dereferences current without a null check, so getCurrentNode must return a node
			// here.
			if((Node)current.slots[7] != null && (Node)current.slots[7] == CityRules.findSource(CityRules.getActiveRoot()))
				sameSource = true;
			if(!sameSource)
			{
				Node source = CityRules.findSource(this);
				source.dispose();
			}
			break;

		case 143: // '\217'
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
			CityRules.updateAnimation((Node)slots[14]);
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

		case 149: // '\225'
			slots[9] = null;
			slots[10] = null;
			CityRules.release(this);
			break;

		case 91:
		case 94:
		case 105: // 'i'
		case 174: // '\256'
			CityRules.releaseResources(this);
			break;

		case 40: // '('
			slots[0] = null;
			if((Node)slots[2] != null)
			{
				CityRules.updateAnimation((Node)slots[2]);
				slots[2] = null;
			}
			break;

		case 116: // 't'
		case 124: // '|'
			CityRules.releaseResources(this);
			break;

		case 146: // '\222'
			if((Node)slots[1] != null)
			{
				Node linked = (Node)slots[1];
				CityRules.pullFront((Node)linked.slots[6]);
				CityRules.removeFromList(linked, (Node)linked.slots[6]);
			}
			CityRules.clearTarget(this);
			break;

		case 126: // '~'
			CityRules.unlink((Node)null, (Node)slots[29]);
			slots[29] = null;
			CityRules.unbind(null, (Node)slots[10]);
			slots[10] = null;
			CityRules.unbind(null, (Node)slots[11]);
			slots[11] = null;
			slots[33] = null;
			slots[35] = null;
			slots[28] = null;
			slots[18] = null;
			slots[34] = null;
			slots[37] = null;
			slots[27] = null;
			slots[14] = null;
			for(int i = 0; i < 4; i++)
				if(((Node[])slots[12])[i] != null)
				{
					((Node[])slots[12])[i].dispose();
					((Node[])slots[12])[i] = null;
				}

			// These tables are cleared over their full lengths, so their sizes do not matter here.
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
			// The sprite's slot 3 is cleared before loadSprite is called with its first value.
			if((Node)slots[13] != null)
			{
				Node sprite = (Node)slots[13];
				sprite.slots[3] = null;
				CityRules.loadSprite(sprite.counters[0], sprite);
				slots[13] = null;
			}
			slots[15] = null;
			slots[36] = null;
			CityRules.updateAnimation((Node)slots[23]);
			slots[23] = null;
			CityRules.updateAnimation((Node)slots[22]);
			slots[22] = null;
			CityRules.release(this);
			break;

		case 71: // 'G'
			// Kind 71 zeroes the short table in place and does not drop it, so the array stays the
			// same size for reuse.
			for(int i = 0; i < ((short[])slots[4]).length; i++)
				((short[])slots[4])[i] = 0;

			if((Node)slots[1] != null)
			{
				CityRules.updateAnimation((Node)slots[1]);
				slots[1] = null;
			}
			break;

		// A linked kind-133 node is removed from the shared vector in Scene.root2 and returns
		// early with state 0, keeping slot 3; an unlinked one drops slot 3 and also ends with
		// state 0.
		case 133: // '\205'
			if(CityRules.hasLink(this))
			{
				((Vector)CityRules.currentNode.slots[4]).removeElement(this);
				flag = 0;
				return;
			}
			slots[3] = null;
			flag = 0;
			break;

		case 157: // '\235'
			CityRules.clearAll(this);
			break;

		case 95: // '_'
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
			if((Node)slots[6] != null)
			{
				CityRules.updateAnimation((Node)slots[6]);
				slots[6] = null;
			}
			if((Node)slots[5] != null)
			{
				CityRules.updateAnimation((Node)slots[5]);
				slots[5] = null;
			}
			break;

		case 79: // 'O'
			((Node)slots[13]).dispose();
			CityRules.setContainer(null, (Node)slots[13]);
			((Node)slots[14]).tickChildren();
			for(int i = 0; i < ((Resource[])slots[10]).length; i++)
				((Resource[])slots[10])[i] = null;

			CityRules.updateAnimation((Node)slots[12]);
			slots[12] = null;
			slots[9] = null;
			CityRules.releaseResources(this);
			break;

		case 132: // '\204'
			CityRules.resetAll(this);
			CityRules.releaseAll(this);
			break;

		case 115: // 's'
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

		case 99: // 'c'
			((Node)slots[5]).dispose();
			break;

		case 153: // '\231'
			CityRules.releaseStreams(this);
			CityRules.setContainer(null, this);
			slots[3] = null;
			break;

		case 134: // '\206'
			for(int i = 0; i < 10; i++)
				if(((Node[])slots[7])[i] != null)
				{
					((Node[])slots[7])[i].dispose();
					((Node[])slots[7])[i] = null;
					((Node[])slots[15])[i] = null;
				}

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
			if((Node)slots[10] != null)
			{
				CityRules.updateAnimation((Node)slots[10]);
				slots[10] = null;
			}
			slots[14] = null;
			break;

		case 100: // 'd'
			// Only the first values[2] entries are visited, so values[2] must not exceed the
			// length of refs[14] or refs[19].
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

		case 69: // 'E'
			if((Node)slots[13] != null)
			{
				CityRules.setContainer(null, (Node)slots[13]);
				slots[13] = null;
			}
			slots[14] = null;
			if((Node)slots[11] != null)
			{
				CityRules.updateAnimation((Node)slots[11]);
				slots[11] = null;
			}
			slots[15] = null;
			slots[8] = null;
			CityRules.resetState(this);
			break;

		// Kind 110 disposes the child nodes in refs[8] and refs[7] but leaves them in their
		// arrays.
		case 110: // 'n'
			slots[2] = null;
			for(int i = 0; i < 4; i++)
				if(((Node[])slots[8])[i] != null)
					((Node[])slots[8])[i].dispose();

			for(int i = 0; i < 300; i++)
				if(((Node[])slots[7])[i] != null)
					((Node[])slots[7])[i].dispose();

			if((Node)slots[3] != null)
			{
				CityRules.updateAnimation((Node)slots[3]);
				slots[3] = null;
			}
			slots[0] = null;
			for(int i = 0; i < ((Surface[])slots[1]).length; i++)
				((Surface[])slots[1])[i] = null;

			if((Node)slots[6] != null)
			{
				// Each list entry's key is hashed and scaled against the entry count to find its
				// slot in refs[5]; that slot is cleared and its node passed to updateAnimation,
				// which may receive null if the slot was empty.
				int entryCount = CityRules.countEntries((Node)slots[6]);
				for(ListNode entry = (ListNode)((Node)((Node)slots[6]).slots[7]).slots[0]; entry != null; entry = entry.next)
				{
					int hash = CityRules.formatNumber2(entry.cell);
					int slotIndex = CityRules.scaleCoord(entryCount, hash);
					Node released = ((Node[])slots[5])[slotIndex];
					((Node[])slots[5])[slotIndex] = null;
					CityRules.updateAnimation(released);
				}

			}
			slots[10] = null;
			if((Node)slots[4] != null)
			{
				CityRules.updateAnimation((Node)slots[4]);
				slots[4] = null;
			}
			slots[6] = null;
			break;

		case 181: // '\265'
			CityRules.releaseAll(this);
			break;

		case 131: // '\203'
			if((Node[])slots[11] != null)
			{
				// Only the first values[7] entries are cleared; values[7] is then set to 0 so a
				// repeated call clears nothing.
				for(int i = 0; i < counters[7]; i++)
					((Node[])slots[11])[i] = null;

			}
			slots[11] = null;
			counters[7] = 0;
			CityRules.clearTarget(this);
			break;

		case 51: // '3'
		case 59:
		case 92: // '\\'
		case 172:
			CityRules.clearTarget(this);
			break;

		case 41: // ')'
			slots[13] = null;
			slots[10] = null;
			CityRules.release(this);
			break;

		case 117: // 'u'
			slots[0] = null;
			if((Node)slots[2] != null)
			{
				CityRules.updateAnimation((Node)slots[2]);
				slots[2] = null;
			}
			break;

		case 128: 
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

		// Kind 158 may turn power off only if refs[10] is pure and refs[9] has changed; this check
		// runs before refs[10] is pulled and disposed.
		case 158: 
			if((Node)slots[10] != null)
			{
				if(CityRules.isPure((Node)slots[10]))
					if(CityRules.hasChanged((Node)slots[9]))
						CityRules.setPowered(false, this);
				CityRules.pullFront((Node)slots[10]);
				((Node)slots[10]).dispose();
				CityRules.setContainer(null, (Node)slots[10]);
			}
			CityRules.clearRefs(this);
			CityRules.clearSpecial(this);
			CityRules.releaseDone(this);
			((Node)slots[17]).tickChildren();
			if((Command)slots[14] != null)
			{
				CityRules.removeListener((Command)slots[14], this);
				slots[14] = null;
			}
			CityRules.releaseHandler(this);
			((Node)slots[8]).tickChildren();
			slots[18] = null;
			Node root = CityRules.getRoot();
			// rootSource is read through the root's slot 10 even when refs[16] is null, so that
			// chain must not be null.
			Node rootSource = (Node)((Node)root.slots[10]).slots[9];
			if((Node)slots[16] != null)
			{
				CityRules.refreshSource(rootSource);
				CityRules.getStats(rootSource);
				CityRules.setOwner(null, rootSource);
				CityRules.updateAnimation((Node)slots[16]);
			}
			CityRules.releaseResources(this);
			break;

		case 90: // 'Z'
			CityRules.unbind(null, (Node)slots[16]);
			slots[19] = null;
			slots[22] = null;
			slots[24] = null;
			slots[16] = null;
			slots[15] = null;
			slots[21] = null;
			CityRules.updateAnimation((Node)slots[18]);
			slots[18] = null;
			CityRules.clearAll(this);
			break;

		case 190: 
			Node target = (Node)slots[0];
			CityRules.unlink((Node)null, target);
			target.slots[6] = null;
			slots[1] = null;
			break;

		case 187: // '\273'
			Resource slotResources[] = (Resource[])slots[1];
			for(int i = 0; i < slotResources.length; i++)
				slotResources[i] = null;

			if((Node)slots[2] != null)
			{
				CityRules.updateAnimation((Node)slots[2]);
				slots[2] = null;
			}
			slots[0] = null;
			break;

		case 103: // 'g'
			CityRules.release(this);
			break;

		case 96: 
			CityRules.resetState(this);
			break;

		case 155: // '\233'
			Node holder = (Node)slots[3];
			Resource holderResources[] = (Resource[])holder.slots[1];
			for(int i = 0; i < 5; i++)
				holderResources[i] = null;

			holder.slots[0] = null;
			holderResources = (Resource[])holder.slots[2];
			for(int i = 0; i < 4; i++)
				holderResources[i] = null;

			CityRules.updateAnimation((Node)slots[5]);
			slots[5] = null;
			break;

		case 178: // '\262'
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
				CityRules.updateAnimation((Node)slots[5]);
				slots[5] = null;
			}
			break;

		// pairFlag records whether the second entry of refs[3] was set before any clearing starts;
		// entries of refs[3] are pulled only when the matching refs[4] entry is present.
		case 118: // 'v'
			int pairFlag = 0;
			if(((Node[])slots[3])[1] != null)
				pairFlag = 1;
			if(((Node[])slots[4])[1] != null)
			{
				((Node[])slots[4])[1].counters[2] = 0;
				((Node[])slots[4])[1].setOffset(0, 0);
			}
			if(pairFlag != 0)
			{
				((Node[])slots[3])[1].counters[2] = 0;
				((Node[])slots[3])[1].setOffset(0, 0);
			}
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

			slots[6] = null;
			if((Node)slots[2] != null)
			{
				CityRules.updateAnimation((Node)slots[2]);
				slots[2] = null;
			}
			break;

		case 188: // '\274'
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

		case 185: // '\271'
			Node slotOwner = CityRules.getFirstChild(CityRules.getActiveRoot());
			// For each of the first values[3] buildings, the slot is looked up; the result is not
			// used.
			if((slotOwner = (Node)slotOwner.slots[5]) != null)
			{
				for(int i = 0; i < slotOwner.counters[3]; i++)
				{
					Building building;
					CityRules.lookupSlot((building = ((Building[])slotOwner.slots[0])[i]).slot);
				}

			}
			slots[1] = null;
			if((Node)slots[0] != null)
			{
				CityRules.updateAnimation((Node)slots[0]);
				slots[0] = null;
			}
			break;

		case 7: // '\007'
			slots[10] = null;
			CityRules.release(this);
			break;

		case 26: // '\032'
		case 154: // '\232'
			slots[12] = null;
			CityRules.clearTarget(this);
			break;

		case 1:
			if((Node)slots[2] != null)
				CityRules.setContainer(null, (Node)slots[2]);
			slots[2] = null;
			slots[1] = null;
			if((Node)slots[0] != null)
			{
				CityRules.updateAnimation((Node)slots[0]);
				slots[0] = null;
			}
			break;

		case 4:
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
				CityRules.updateAnimation((Node)slots[0]);
				slots[0] = null;
			}
			break;

		case 18:
			((Node)slots[0]).dispose();
			((Node)slots[1]).dispose();
			slots[2] = null;
			break;

		case 23:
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

		case 49:
			((Node)slots[5]).dispose();
			CityRules.pullFront(this);
			((Node)slots[8]).dispose();
			((Node)slots[6]).dispose();
			((Node)slots[12]).dispose();
			slots[13] = null;
			slots[11] = null;
			((Link)slots[9]).target = null;
			slots[7] = null;
			if((Node)slots[10] != null)
			{
				CityRules.updateAnimation((Node)slots[10]);
				slots[10] = null;
			}
			break;

		case 57:
			if((Node)slots[0] != null)
				CityRules.updateAnimation((Node)slots[0]);
			slots[1] = null;
			slots[0] = null;
			break;

		case 111:
			if((Node)slots[1] != null)
			{
				((Node)slots[1]).dispose();
				slots[1] = null;
			}
			slots[0] = null;
			CityRules.updateAnimation((Node)slots[2]);
			slots[2] = null;
			break;

		case 119:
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

		// Each channel whose mode is nonzero is freed directly; with mode 0, its buffer and owner
		// are dropped first, and the owner's animation is updated.
		case 129:
			Block first = (Block)slots[1];
			if(first.mode != 0)
			{
				CityRules.freeChannel(first);
			} else
			{
				first.buffer = null;
				if(first.owner != null)
				{
					CityRules.updateAnimation(first.owner);
					first.owner = null;
				}
				CityRules.freeChannel(first);
			}
			Block second = (Block)slots[2];
			if(second.mode != 0)
			{
				CityRules.freeChannel(second);
				// This break skips nothing that remains, since the second channel is the last
				// step.
				break;
			}
			second.buffer = null;
			if(second.owner != null)
			{
				CityRules.updateAnimation(second.owner);
				second.owner = null;
			}
			CityRules.freeChannel(second);
			break;

		case 130:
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
				CityRules.updateAnimation((Node)slots[8]);
				slots[8] = null;
			}
			break;

		case 151:
			for(int i = 0; i < ((Cell[])slots[1]).length; i++)
				((Cell[])slots[1])[i] = null;

			if((Node)slots[2] != null)
				CityRules.updateAnimation((Node)slots[2]);
			slots[2] = null;
			slots[3] = null;
			slots[0] = null;
			break;

		}
	}

	/**
	 * i is a size or seed and j picks the kind; kinds 157, 56, 90, 181, 119 and 132 are all set up
	 * as kind 157.
	 */
	public Node(int i, int j)
	{
		if(j != 157 && j != 56 && j != 90 && j != 181 && j != 119 && j != 132)
		{
			if(j == 24)
			{
				// Kind 24 allocates a byte array of length i; a negative i throws
				// NegativeArraySizeException.
				CityRules.initType((short)24, 1, 0, 2, this);
				slots[0] = null;
				counters[0] = i;
				slots[0] = new byte[i];
				return;
			}
			if(j != 71)
			{
				if(j == 187)
				{
					CityRules.initType((short)187, 3, 0, 1, this);
					slots[1] = null;
					counters[0] = i;
					// The resource array length comes from this node's slot count after setupNode
					// has run, so the order of these two calls matters.
					Resource slotResources[] = new Resource[CityRules.countOf(CityRules.countSlots(this))];
					slots[1] = slotResources;
				} else
				{
					// Any kind not named here is set up as kind 103 and its buffer is reset from
					// i.
					CityRules.initType((short)103, 9, 7, 2, this);
					CityRules.resetBuffer(i, this);
				}
				return;
			}
			CityRules.initType((short)71, 5, 0, 6, this);
			slots[4] = null;
			// Kind 71 gets fixed-size tables, and values 1 through 4 start at -1.
			short table[] = new short[14523];
			slots[4] = table;
			int buffer[] = new int[454];
			slots[2] = buffer;
			buffer = new int[454];
			slots[3] = buffer;
			Palette palette = new Palette(this, 0);
			slots[0] = palette;
			counters[1] = -1;
			counters[2] = -1;
			counters[3] = -1;
			counters[4] = -1;
			int seed = 2162754;
			int value = i;
			// values[5] mixes i with a fixed seed.
			int mixed = CityRules.mixValue(seed, value);
			counters[5] = mixed;
			return;
		} else
		{
			CityRules.initType((short)157, 15, 8, 8, this);
			CityRules.initState(i, this);
			return;
		}
	}

	public short kind;
	public int counters[];
	public Object slots[];
	public short flag;
	public short states[];
}
