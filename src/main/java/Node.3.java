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
			refs[3] = null;
			break;

		// Kind 56 disposes its 24 child nodes before clearing its tables, so each child still has
		// its own slots when it releases them.
		case 56: // '8'
			CityRules.unlink((Node)null, (Node)refs[27]);
			for(int i = 0; i < 24; i++)
				if(((Node[])refs[17])[i] != null)
				{
					((Node[])refs[17])[i].dispose();
					((Node[])refs[17])[i] = null;
				}

			for(int i = 0; i < 7; i++)
				((Resource[])refs[24])[i] = null;

			// Tables here are laid out as four rows: three entries per row in refs[33] and
			// refs[20], two pairs per entry in refs[32] and refs[17], and two slots per row in
			// refs[19], refs[29] and refs[18].
			for(int i = 0; i < 4; i++)
			{
				int rowBase = 3 * i;
				for(int j = 0; j < 3; j++)
				{
					int index = rowBase + j;
					((Node[])refs[33])[index] = null;
					((Node[])refs[20])[index] = null;
					// Each entry owns two pair slots; entry index 5 (row 1, column 2) clears pairs
					// 10 and 11.
					int pairBase = 2 * index;
					for(int k = 0; k < 2; k++)
					{
						Node pairNodes[] = (Node[])refs[32];
						int pair = pairBase + k;
						pairNodes[pair] = null;
						((Node[])refs[17])[pair] = null;
					}
				}
				int sideBase = 2 * i;
				for(int j = 0; j < 2; j++)
					((Node[])refs[19])[sideBase + j] = null;

				int slotBase = 2 * i;
				for(int j = 0; j < 2; j++)
				{
					Node slotNodes[] = (Node[])refs[29];
					int slot = slotBase + j;
					slotNodes[slot] = null;
					((Node[])refs[18])[slot] = null;
				}
				((Node[])refs[28])[i] = null;
			}
			refs[23] = null;
			refs[26] = null;
			refs[31] = null;
			refs[22] = null;
			refs[21] = null;
			refs[30] = null;
			refs[16] = null;
			// The animation in refs[25] is updated before the slot is cleared, because the call
			// needs the reference.
			CityRules.updateAnimation((Node)refs[25]);
			refs[25] = null;
			CityRules.clearAll(this);
			break;

		case 75: // 'K'
		case 161: // '\241'
		case 165: // '\245'
		case 183:
			refs[8] = null;
			CityRules.resetState(this);
			break;

		// Kind 193 disposes the source found for this node only when the current node's source is
		// not the active root's source; if they match, the shared source is left alone.
		case 193: // '\301'
			Node current = CityRules.getCity();
			boolean sameSource = false;
			// This dereferences current without a null check, so getCurrentNode must return a node
			// here.
			if((Node)current.refs[7] != null && (Node)current.refs[7] == CityRules.findSource(CityRules.getActiveRoot()))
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
			refs[8] = null;
			refs[17] = null;
			refs[16] = null;
			if((Node)refs[9] != null)
			{
				CityRules.pullFront((Node)refs[9]);
				refs[9] = null;
			}
			CityRules.updateAnimation((Node)refs[14]);
			refs[14] = null;
			if((Node)refs[19] != null)
			{
				CityRules.releaseSubtree((Node)refs[19]);
				refs[19] = null;
			}
			refs[21] = null;
			refs[22] = null;
			((Node)refs[5]).dispose();
			break;

		case 149: // '\225'
			refs[9] = null;
			refs[10] = null;
			CityRules.release(this);
			break;

		case 91:
		case 94:
		case 105: // 'i'
		case 174: // '\256'
			CityRules.releaseResources(this);
			break;

		case 40: // '('
			refs[0] = null;
			if((Node)refs[2] != null)
			{
				CityRules.updateAnimation((Node)refs[2]);
				refs[2] = null;
			}
			break;

		case 116: // 't'
		case 124: // '|'
			CityRules.releaseResources(this);
			break;

		case 146: // '\222'
			if((Node)refs[1] != null)
			{
				Node linked = (Node)refs[1];
				CityRules.pullFront((Node)linked.refs[6]);
				CityRules.removeFromList(linked, (Node)linked.refs[6]);
			}
			CityRules.clearTarget(this);
			break;

		case 126: // '~'
			CityRules.unlink((Node)null, (Node)refs[29]);
			refs[29] = null;
			CityRules.unbind(null, (Node)refs[10]);
			refs[10] = null;
			CityRules.unbind(null, (Node)refs[11]);
			refs[11] = null;
			refs[33] = null;
			refs[35] = null;
			refs[28] = null;
			refs[18] = null;
			refs[34] = null;
			refs[37] = null;
			refs[27] = null;
			refs[14] = null;
			for(int i = 0; i < 4; i++)
				if(((Node[])refs[12])[i] != null)
				{
					((Node[])refs[12])[i].dispose();
					((Node[])refs[12])[i] = null;
				}

			// These tables are cleared over their full lengths, so their sizes do not matter here.
			for(int i = 0; i < ((Node[])refs[38]).length; i++)
				((Node[])refs[38])[i] = null;

			for(int i = 0; i < ((Node[])refs[17]).length; i++)
				((Node[])refs[17])[i] = null;

			for(int i = 0; i < ((Node[])refs[16]).length; i++)
				((Node[])refs[16])[i] = null;

			for(int i = 0; i < ((Node[])refs[30]).length; i++)
				((Node[])refs[30])[i] = null;

			refs[19] = null;
			refs[20] = null;
			if((Node)refs[31] != null)
			{
				CityRules.releaseSubtree((Node)refs[31]);
				refs[31] = null;
			}
			refs[39] = null;
			refs[32] = null;
			// The sprite's slot 3 is cleared before loadSprite is called with its first value.
			if((Node)refs[13] != null)
			{
				Node sprite = (Node)refs[13];
				sprite.refs[3] = null;
				CityRules.loadSprite(sprite.values[0], sprite);
				refs[13] = null;
			}
			refs[15] = null;
			refs[36] = null;
			CityRules.updateAnimation((Node)refs[23]);
			refs[23] = null;
			CityRules.updateAnimation((Node)refs[22]);
			refs[22] = null;
			CityRules.release(this);
			break;

		case 71: // 'G'
			// Kind 71 zeroes the short table in place and does not drop it, so the array stays the
			// same size for reuse.
			for(int i = 0; i < ((short[])refs[4]).length; i++)
				((short[])refs[4])[i] = 0;

			if((Node)refs[1] != null)
			{
				CityRules.updateAnimation((Node)refs[1]);
				refs[1] = null;
			}
			break;

		// A linked kind-133 node is removed from the shared vector in Scene.root2 and returns
		// early with state 0, keeping slot 3; an unlinked one drops slot 3 and also ends with
		// state 0.
		case 133: // '\205'
			if(CityRules.hasLink(this))
			{
				((Vector)CityRules.root2.refs[4]).removeElement(this);
				state = 0;
				return;
			}
			refs[3] = null;
			state = 0;
			break;

		case 157: // '\235'
			CityRules.clearAll(this);
			break;

		case 95: // '_'
			if((Node)refs[1] != null)
			{
				((Node)refs[1]).dispose();
				refs[1] = null;
			}
			refs[0] = null;
			refs[4] = null;
			refs[8] = null;
			refs[7] = null;
			refs[2] = null;
			refs[3] = null;
			if((Node)refs[6] != null)
			{
				CityRules.updateAnimation((Node)refs[6]);
				refs[6] = null;
			}
			if((Node)refs[5] != null)
			{
				CityRules.updateAnimation((Node)refs[5]);
				refs[5] = null;
			}
			break;

		case 79: // 'O'
			((Node)refs[13]).dispose();
			CityRules.setContainer(null, (Node)refs[13]);
			((Node)refs[14]).tickChildren();
			for(int i = 0; i < ((Resource[])refs[10]).length; i++)
				((Resource[])refs[10])[i] = null;

			CityRules.updateAnimation((Node)refs[12]);
			refs[12] = null;
			refs[9] = null;
			CityRules.releaseResources(this);
			break;

		case 132: // '\204'
			CityRules.resetAll(this);
			CityRules.releaseAll(this);
			break;

		case 115: // 's'
			refs[8] = null;
			refs[15] = null;
			for(int i = 0; i < 5; i++)
				if(((Node[])refs[12])[i] != null)
				{
					((Node[])refs[12])[i].dispose();
					((Node[])refs[12])[i] = null;
					((Node[])refs[18])[i] = null;
				}

			for(int i = 0; i < ((Node[])refs[18]).length; i++)
				((Node[])refs[18])[i] = null;

			for(int i = 0; i < ((Node[])refs[17]).length; i++)
				((Node[])refs[17])[i] = null;

			CityRules.clearTarget(this);
			break;

		case 99: // 'c'
			((Node)refs[5]).dispose();
			break;

		case 153: // '\231'
			CityRules.releaseStreams(this);
			CityRules.setContainer(null, this);
			refs[3] = null;
			break;

		case 134: // '\206'
			for(int i = 0; i < 10; i++)
				if(((Node[])refs[7])[i] != null)
				{
					((Node[])refs[7])[i].dispose();
					((Node[])refs[7])[i] = null;
					((Node[])refs[15])[i] = null;
				}

			if((Node)refs[6] != null)
			{
				((Node)refs[6]).dispose();
				refs[6] = null;
				refs[6] = null;
			}
			refs[5] = null;
			for(int i = 0; i < ((Node[])refs[8]).length; i++)
				((Node[])refs[8])[i] = null;

			refs[9] = null;
			refs[11] = null;
			refs[12] = null;
			if((Node)refs[10] != null)
			{
				CityRules.updateAnimation((Node)refs[10]);
				refs[10] = null;
			}
			refs[14] = null;
			break;

		case 100: // 'd'
			// Only the first values[2] entries are visited, so values[2] must not exceed the
			// length of refs[14] or refs[19].
			for(int i = 0; i < values[2]; i++)
				if(((Node[])refs[14])[i] != null)
				{
					((Node[])refs[14])[i].dispose();
					((Node[])refs[14])[i] = null;
					((Node[])refs[19])[i] = null;
				}

			refs[15] = null;
			refs[16] = null;
			refs[13] = null;
			refs[10] = null;
			CityRules.release(this);
			break;

		case 69: // 'E'
			if((Node)refs[13] != null)
			{
				CityRules.setContainer(null, (Node)refs[13]);
				refs[13] = null;
			}
			refs[14] = null;
			if((Node)refs[11] != null)
			{
				CityRules.updateAnimation((Node)refs[11]);
				refs[11] = null;
			}
			refs[15] = null;
			refs[8] = null;
			CityRules.resetState(this);
			break;

		// Kind 110 disposes the child nodes in refs[8] and refs[7] but leaves them in their
		// arrays.
		case 110: // 'n'
			refs[2] = null;
			for(int i = 0; i < 4; i++)
				if(((Node[])refs[8])[i] != null)
					((Node[])refs[8])[i].dispose();

			for(int i = 0; i < 300; i++)
				if(((Node[])refs[7])[i] != null)
					((Node[])refs[7])[i].dispose();

			if((Node)refs[3] != null)
			{
				CityRules.updateAnimation((Node)refs[3]);
				refs[3] = null;
			}
			refs[0] = null;
			for(int i = 0; i < ((Table[])refs[1]).length; i++)
				((Table[])refs[1])[i] = null;

			if((Node)refs[6] != null)
			{
				// Each list entry's key is hashed and scaled against the entry count to find its
				// slot in refs[5]; that slot is cleared and its node passed to updateAnimation,
				// which may receive null if the slot was empty.
				int entryCount = CityRules.countEntries((Node)refs[6]);
				for(ListNode entry = (ListNode)((Node)((Node)refs[6]).refs[7]).refs[0]; entry != null; entry = entry.next)
				{
					int hash = CityRules.formatNumber2(entry.key);
					int slotIndex = CityRules.scaleCoord(entryCount, hash);
					Node released = ((Node[])refs[5])[slotIndex];
					((Node[])refs[5])[slotIndex] = null;
					CityRules.updateAnimation(released);
				}

			}
			refs[10] = null;
			if((Node)refs[4] != null)
			{
				CityRules.updateAnimation((Node)refs[4]);
				refs[4] = null;
			}
			refs[6] = null;
			break;

		case 181: // '\265'
			CityRules.releaseAll(this);
			break;

		case 131: // '\203'
			if((Node[])refs[11] != null)
			{
				// Only the first values[7] entries are cleared; values[7] is then set to 0 so a
				// repeated call clears nothing.
				for(int i = 0; i < values[7]; i++)
					((Node[])refs[11])[i] = null;

			}
			refs[11] = null;
			values[7] = 0;
			CityRules.clearTarget(this);
			break;

		case 51: // '3'
		case 59:
		case 92: // '\\'
		case 172:
			CityRules.clearTarget(this);
			break;

		case 41: // ')'
			refs[13] = null;
			refs[10] = null;
			CityRules.release(this);
			break;

		case 117: // 'u'
			refs[0] = null;
			if((Node)refs[2] != null)
			{
				CityRules.updateAnimation((Node)refs[2]);
				refs[2] = null;
			}
			break;

		case 128: 
			for(int i = 0; i < ((Node[])refs[10]).length; i++)
				((Node[])refs[10])[i] = null;

			refs[9] = null;
			if((Node)refs[11] != null)
			{
				CityRules.releaseSubtree((Node)refs[11]);
				refs[11] = null;
			}
			CityRules.release(this);
			break;

		// Kind 158 may turn power off only if refs[10] is pure and refs[9] has changed; this check
		// runs before refs[10] is pulled and disposed.
		case 158: 
			if((Node)refs[10] != null)
			{
				if(CityRules.isPure((Node)refs[10]))
					if(CityRules.hasChanged((Node)refs[9]))
						CityRules.setPowered(false, this);
				CityRules.pullFront((Node)refs[10]);
				((Node)refs[10]).dispose();
				CityRules.setContainer(null, (Node)refs[10]);
			}
			CityRules.clearRefs(this);
			CityRules.clearSpecial(this);
			CityRules.releaseDone(this);
			((Node)refs[17]).tickChildren();
			if((Command)refs[14] != null)
			{
				CityRules.removeListener((Command)refs[14], this);
				refs[14] = null;
			}
			CityRules.releaseHandler(this);
			((Node)refs[8]).tickChildren();
			refs[18] = null;
			Node root = CityRules.getRoot();
			// rootSource is read through the root's slot 10 even when refs[16] is null, so that
			// chain must not be null.
			Node rootSource = (Node)((Node)root.refs[10]).refs[9];
			if((Node)refs[16] != null)
			{
				CityRules.refreshSource(rootSource);
				CityRules.getStats(rootSource);
				CityRules.setOwner(null, rootSource);
				CityRules.updateAnimation((Node)refs[16]);
			}
			CityRules.releaseResources(this);
			break;

		case 90: // 'Z'
			CityRules.unbind(null, (Node)refs[16]);
			refs[19] = null;
			refs[22] = null;
			refs[24] = null;
			refs[16] = null;
			refs[15] = null;
			refs[21] = null;
			CityRules.updateAnimation((Node)refs[18]);
			refs[18] = null;
			CityRules.clearAll(this);
			break;

		case 190: 
			Node target = (Node)refs[0];
			CityRules.unlink((Node)null, target);
			target.refs[6] = null;
			refs[1] = null;
			break;

		case 187: // '\273'
			Resource slotResources[] = (Resource[])refs[1];
			for(int i = 0; i < slotResources.length; i++)
				slotResources[i] = null;

			if((Node)refs[2] != null)
			{
				CityRules.updateAnimation((Node)refs[2]);
				refs[2] = null;
			}
			refs[0] = null;
			break;

		case 103: // 'g'
			CityRules.release(this);
			break;

		case 96: 
			CityRules.resetState(this);
			break;

		case 155: // '\233'
			Node holder = (Node)refs[3];
			Resource holderResources[] = (Resource[])holder.refs[1];
			for(int i = 0; i < 5; i++)
				holderResources[i] = null;

			holder.refs[0] = null;
			holderResources = (Resource[])holder.refs[2];
			for(int i = 0; i < 4; i++)
				holderResources[i] = null;

			CityRules.updateAnimation((Node)refs[5]);
			refs[5] = null;
			break;

		case 178: // '\262'
			CityRules.clearTarget(this);
			break;

		case 150: 
			refs[3] = null;
			refs[0] = null;
			refs[1] = null;
			refs[2] = null;
			refs[4] = null;
			if((Node)refs[5] != null)
			{
				CityRules.updateAnimation((Node)refs[5]);
				refs[5] = null;
			}
			break;

		// pairFlag records whether the second entry of refs[3] was set before any clearing starts;
		// entries of refs[3] are pulled only when the matching refs[4] entry is present.
		case 118: // 'v'
			int pairFlag = 0;
			if(((Node[])refs[3])[1] != null)
				pairFlag = 1;
			if(((Node[])refs[4])[1] != null)
			{
				((Node[])refs[4])[1].values[2] = 0;
				((Node[])refs[4])[1].setOffset(0, 0);
			}
			if(pairFlag != 0)
			{
				((Node[])refs[3])[1].values[2] = 0;
				((Node[])refs[3])[1].setOffset(0, 0);
			}
			for(int i = 0; i < 2; i++)
			{
				((Node[])refs[1])[i] = null;
				((Node[])refs[0])[i] = null;
				if(((Node[])refs[4])[i] != null)
				{
					CityRules.pullFront(((Node[])refs[4])[i]);
					((Node[])refs[4])[i] = null;
					if(pairFlag != 0)
					{
						CityRules.pullFront(((Node[])refs[3])[i]);
						((Node[])refs[3])[i] = null;
					}
				}
			}

			refs[6] = null;
			if((Node)refs[2] != null)
			{
				CityRules.updateAnimation((Node)refs[2]);
				refs[2] = null;
			}
			break;

		case 188: // '\274'
			if((Node)refs[22] != null)
			{
				CityRules.resetNode(true, (Node)refs[22]);
				refs[22] = null;
			}
			if((Node)refs[24] != null)
			{
				CityRules.resetNode(true, (Node)refs[24]);
				refs[24] = null;
			}
			if((Node)refs[23] != null)
			{
				CityRules.resetNode(true, (Node)refs[23]);
				refs[23] = null;
			}
			byte buffers[][] = (byte[][])refs[10];
			for(int i = 0; i < buffers.length; i++)
				buffers[i] = null;

			Data dataItems[] = (Data[])refs[15];
			for(int i = 0; i < dataItems.length; i++)
				dataItems[i] = null;

			Resource resourceItems[] = (Resource[])refs[16];
			for(int i = 0; i < resourceItems.length; i++)
				resourceItems[i] = null;

			refs[14] = null;
			refs[29] = null;
			refs[25] = null;
			refs[13] = null;
			refs[20] = null;
			refs[21] = null;
			refs[18] = null;
			refs[26] = null;
			CityRules.clearTarget(this);
			break;

		case 185: // '\271'
			Node slotOwner = CityRules.getFirstChild(CityRules.getActiveRoot());
			// For each of the first values[3] buildings, the slot is looked up; the result is not
			// used.
			if((slotOwner = (Node)slotOwner.refs[5]) != null)
			{
				for(int i = 0; i < slotOwner.values[3]; i++)
				{
					Building building;
					CityRules.lookupSlot((building = ((Building[])slotOwner.refs[0])[i]).slot);
				}

			}
			refs[1] = null;
			if((Node)refs[0] != null)
			{
				CityRules.updateAnimation((Node)refs[0]);
				refs[0] = null;
			}
			break;

		case 7: // '\007'
			refs[10] = null;
			CityRules.release(this);
			break;

		case 26: // '\032'
		case 154: // '\232'
			refs[12] = null;
			CityRules.clearTarget(this);
			break;

		case 1:
			if((Node)refs[2] != null)
				CityRules.setContainer(null, (Node)refs[2]);
			refs[2] = null;
			refs[1] = null;
			if((Node)refs[0] != null)
			{
				CityRules.updateAnimation((Node)refs[0]);
				refs[0] = null;
			}
			break;

		case 4:
			if((Node)refs[1] != null)
			{
				CityRules.releaseSubtree((Node)refs[1]);
				refs[1] = null;
			}
			if((Node)refs[2] != null)
			{
				CityRules.setContainer(null, (Node)refs[2]);
				refs[2] = null;
			}
			if((Node)refs[0] != null)
			{
				CityRules.updateAnimation((Node)refs[0]);
				refs[0] = null;
			}
			break;

		case 18:
			((Node)refs[0]).dispose();
			((Node)refs[1]).dispose();
			refs[2] = null;
			break;

		case 23:
			for(int i = 0; i < 3; i++)
			{
				Node child = ((Node[])refs[0])[i];
				if(child != null)
				{
					child.dispose();
					((Node[])refs[0])[i] = null;
				}
				Node attached = ((Node[])refs[2])[i];
				if(attached != null)
				{
					CityRules.setContainer(null, attached);
					((Node[])refs[2])[i] = null;
				}
			}
			break;

		case 49:
			((Node)refs[5]).dispose();
			CityRules.pullFront(this);
			((Node)refs[8]).dispose();
			((Node)refs[6]).dispose();
			((Node)refs[12]).dispose();
			refs[13] = null;
			refs[11] = null;
			((Link)refs[9]).target = null;
			refs[7] = null;
			if((Node)refs[10] != null)
			{
				CityRules.updateAnimation((Node)refs[10]);
				refs[10] = null;
			}
			break;

		case 57:
			if((Node)refs[0] != null)
				CityRules.updateAnimation((Node)refs[0]);
			refs[1] = null;
			refs[0] = null;
			break;

		case 111:
			if((Node)refs[1] != null)
			{
				((Node)refs[1]).dispose();
				refs[1] = null;
			}
			refs[0] = null;
			CityRules.updateAnimation((Node)refs[2]);
			refs[2] = null;
			break;

		case 119:
			refs[24] = null;
			if((Node)refs[25] != null)
			{
				((Node)refs[25]).dispose();
				refs[25] = null;
			}
			refs[27] = null;
			refs[28] = null;
			refs[26] = null;
			CityRules.releaseAll(this);
			break;

		// Each channel whose mode is nonzero is freed directly; with mode 0, its buffer and owner
		// are dropped first, and the owner's animation is updated.
		case 129:
			Channel first = (Channel)refs[1];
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
			Channel second = (Channel)refs[2];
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
			refs[10] = null;
			refs[5] = null;
			refs[6] = null;
			refs[12] = null;
			if((Node)refs[11] != null)
			{
				CityRules.releaseSubtree((Node)refs[11]);
				refs[11] = null;
			}
			if((Node)refs[13] != null)
			{
				CityRules.setContainer(null, (Node)refs[13]);
				refs[13] = null;
			}
			for(int i = 0; i < ((Resource[])refs[7]).length; i++)
				((Resource[])refs[7])[i] = null;

			if((Node)refs[8] != null)
			{
				CityRules.updateAnimation((Node)refs[8]);
				refs[8] = null;
			}
			break;

		case 151:
			for(int i = 0; i < ((Cell[])refs[1]).length; i++)
				((Cell[])refs[1])[i] = null;

			if((Node)refs[2] != null)
				CityRules.updateAnimation((Node)refs[2]);
			refs[2] = null;
			refs[3] = null;
			refs[0] = null;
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
				refs[0] = null;
				values[0] = i;
				refs[0] = new byte[i];
				return;
			}
			if(j != 71)
			{
				if(j == 187)
				{
					CityRules.initType((short)187, 3, 0, 1, this);
					refs[1] = null;
					values[0] = i;
					// The resource array length comes from this node's slot count after setupNode
					// has run, so the order of these two calls matters.
					Resource slotResources[] = new Resource[CityRules.countOf(CityRules.countSlots(this))];
					refs[1] = slotResources;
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
			refs[4] = null;
			// Kind 71 gets fixed-size tables, and values 1 through 4 start at -1.
			short table[] = new short[14523];
			refs[4] = table;
			int buffer[] = new int[454];
			refs[2] = buffer;
			buffer = new int[454];
			refs[3] = buffer;
			Palette palette = new Palette(this, 0);
			refs[0] = palette;
			values[1] = -1;
			values[2] = -1;
			values[3] = -1;
			values[4] = -1;
			int seed = 2162754;
			int value = i;
			// values[5] mixes i with a fixed seed.
			int mixed = CityRules.mixValue(seed, value);
			values[5] = mixed;
			return;
		} else
		{
			CityRules.initType((short)157, 15, 8, 8, this);
			CityRules.initState(i, this);
			return;
		}
	}

	public short kind;
	public int values[];
	public Object refs[];
	public short state;
	public short shortValues[];
}
