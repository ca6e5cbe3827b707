package inc.yukawa.chain.modules.main.core.aspect;

/**
 * The Settings requests of the main module; the service class holds them.
 */
public interface SettingsAspect {
}
