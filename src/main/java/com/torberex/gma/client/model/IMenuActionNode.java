package com.torberex.gma.client.model;

public interface IMenuActionNode extends IActionNode {
}
