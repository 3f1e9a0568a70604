package com.torberex.gma.client.model;

public interface IWidgetNode extends INode {
}
