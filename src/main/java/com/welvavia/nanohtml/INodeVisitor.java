/*
 * Single-method callback that receives an HTMLNode and returns a boolean.
 */
package com.welvavia.nanohtml;

public interface INodeVisitor {

    boolean visit(HTMLNode node);

}
