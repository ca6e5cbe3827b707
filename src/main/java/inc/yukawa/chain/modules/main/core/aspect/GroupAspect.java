package inc.yukawa.chain.modules.main.core.aspect;

/**
 * The Group requests of the main module; the service class holds them.
 */
public interface GroupAspect {
}
