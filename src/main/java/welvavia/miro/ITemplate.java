package welvavia.miro;

/**
 * A template rendered from positional arguments.
 */
public interface ITemplate {

	String process(Object... input);
}
