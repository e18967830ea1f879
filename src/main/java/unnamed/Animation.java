package unnamed;

/**
 * Keyframe curve (skeleton; written under issue 4).
 */
public final class Animation {
}
