/* Stand-in for the Weex SDK (not served by any registry): only the members this app calls. */
package com.taobao.weex.ui.action;

/** What the engine knows of a component before it is built; nothing of it is read here. */
public class BasicComponentData {
}
