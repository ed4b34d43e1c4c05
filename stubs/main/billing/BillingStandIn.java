/*
 * Stand-in for the app store's billing service, which is not rebuilt here. It takes every charge
 * and answers unpaid, so no purchase can be made through it.
 */
package billing;

public final class BillingStandIn
{
	private BillingStandIn()
	{
	}
	
	/*Asks for one payment; the answer is always unpaid.*/
	public static boolean charge()
	{
		return false;
	}
}
