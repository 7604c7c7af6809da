/*
 * Kinds of node in the parsed tree, each paired with an integer code.
 */
package com.welvavia.nanohtml;

public enum NodeType {

  element(1),
  text(3),
  cdata(4),
  eref(5),
  entity(6),
  pi(7),
  comment(8),
  document(9);

  final int type;

  NodeType(int value){
      this.type = value;
  }

  int type(){
      return type;
  }

}
