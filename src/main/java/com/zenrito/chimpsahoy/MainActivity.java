/*
 * An activity class that adds nothing of its own and inherits all its behaviour from Lime's
 * GameActivity.
 */
package com.zenrito.chimpsahoy;

import org.haxe.lime.GameActivity;

public class MainActivity extends GameActivity
{   
}
