/**
 * A pool of int indices: items holds size of them, those not yet taken (CityRules.popIndex lowers
 * size), and remaining the count CityRules.initOrder started with.
 */
public class IndexPool
{
    /**
     * Only items[0..size-1] are live; entries from size on are stale.
     */
    public int[] items;
    public int size;
    public int remaining;
}
