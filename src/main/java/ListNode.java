/**
 * One entry of a singly linked list of cells.
 */
public class ListNode
{
    public Cell cell;
    public ListNode next;

    public ListNode(Cell cell, ListNode next)
    {
        this.cell = cell;
        // A null next marks the last entry of the list.
        this.next = next;
    }
}
