package ch.bruker.jac.servicegui.img;

/**
 * The reference point for loading the GUI's images, which lie in this package as resources.
 * The images shipped are plain coloured placeholders.
 */
public final class Images {

	private Images() {
	}
}
