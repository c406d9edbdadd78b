// Stand-in for Lime's org.haxe.lime.HaxeObject: a handle on a Haxe object. The start and the tests
// play the Haxe game and receive its events by overriding call2.
package org.haxe.lime;

public class HaxeObject {

	/**
	 * Always null here, unlike Lime, which calls into Haxe.
	 */
	public Object call2(String function, Object arg0, Object arg1) {
		return null;
	}
}
