/**
 * A pool of int indices: items holds size of them, and remaining counts those not yet taken
 * (CityRules.initOrder, CityRules.popIndex).
 */
public class IndexPool
{
    public int[] items;
    public int size;
    public int remaining;
}
