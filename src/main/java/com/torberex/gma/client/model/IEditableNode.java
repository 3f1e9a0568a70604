package com.torberex.gma.client.model;

public interface IEditableNode extends INode {
}
