// Stand-in for the UR runtime's native bridge script, which comes with the UR runtime (not shipped here).
