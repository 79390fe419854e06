package org.renvozo.platform;

public final class R {
	private R() {}
}
