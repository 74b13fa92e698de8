package L;

public abstract class b_2 {}
