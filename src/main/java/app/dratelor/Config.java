package app.dratelor;

/**
 * A refresh header, as a ConfigProvider creates it.
 */
public interface Config {
}
