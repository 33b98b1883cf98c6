FROM openjdk:14
WORKDIR /project
COPY . .
CMD mkdir -p build/classes/java/main && javac -d build/classes/java/main $(find src/main/java -name '*.java')
