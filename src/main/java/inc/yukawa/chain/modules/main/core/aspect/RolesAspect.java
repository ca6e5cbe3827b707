package inc.yukawa.chain.modules.main.core.aspect;

/**
 * The Roles requests of the main module; the service class holds them.
 */
public interface RolesAspect {
}
